package nl.brimevo.launcher;

import android.app.Activity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpelerActivity extends Activity {

    private Instelmenu menu;
    private Bronregels bronmenu;

    private Sectiemenu secties;

    private Melding melding;
    private Zenderkolom kolom;
    private Meldscherm meldscherm;

    private Zendervenster zendervenster;

    private Zoekscherm zoek;

    private Berichtenlijst berichtencentrum;

    private Bronscherm bronscherm;

    private int overzichtWaarvandaan;
    private boolean pinNieuw;
    private boolean pinOntgrendeld;
    private Runnable pinVervolg;
    private boolean pinWijzigen;
    private boolean rechtsUitDeSecties;
    /**
     * Volatile, so a Zenders reference assigned on one thread is visible to reads on any other
     * thread.
     */
    private volatile Zenders zenders;
    private boolean zoekWachtOnderHetBeeld;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing SpelerActivity.
     */
    private final class Sectiekant implements Sectiemenu.Kant {
    }

    private class Sectiekant2 {
    }
}
