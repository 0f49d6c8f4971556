package fr.prinorix.solo.core

import android.app.Application

import fr.prinorix.solo.interfaces.ConnectivityStatusReceiver

/**
 * Singleton MyApp
 */
class MyApp : Application() {
    init {
        // The instance is set when the framework creates the Application, so getInstance normally
        // returns that object.
        m_instance = this
    }

    /**
     * Définir le listener à appeler lors de la variation de connectivité à Internet.
     *
     * @param statusReceiver ConnectivityStatusReceiver
     */
    var connectivityListener: ConnectivityStatusReceiver?
        get() = ConnectivityReceiver.connectivityStatusReceiver
        set(statusReceiver) {
            // The listener is kept in a static field on ConnectivityReceiver; passing null clears it.
            ConnectivityReceiver.connectivityStatusReceiver = statusReceiver
        }

    companion object {
        @Volatile
        private var m_instance: MyApp? = null

        /**
         * Récupérer l'instance unique de l'application
         *
         * @return MyApp
         */
        @JvmStatic
        val instance: MyApp get() {
            // Double-checked locking on the @Volatile field, so at most one fallback instance is
            // created when none exists yet.
            return m_instance ?: synchronized(this) {
                m_instance ?: MyApp().also { m_instance = it }
            }
        }
    }
}
