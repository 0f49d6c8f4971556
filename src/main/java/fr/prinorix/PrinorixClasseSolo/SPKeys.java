/*
 * Keeps SharedPreferences key names in one place so that code writing a value and code reading it
 * use the same string.
 */
package fr.prinorix.PrinorixClasseSolo;

/**
 * Cette classe contient les différentes clés de sauvegarde liées au système de SharedPreferences.
 */
public class SPKeys {

    public static final String deviceToken = "deviceToken";

    //Etat du compte de l'utilisateur
    public static final String clientAccount = "clientAccount";
}
