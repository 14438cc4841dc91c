package nl.brimevo.launcher;

/** Meldt hoever het laden gevorderd is. */
public interface Vordering {

    void verwacht(int aantal);

    void titels(int aantal);

    /** Doet niets. */
    Vordering NIETS = new Vordering() {
        @Override public void verwacht(int aantal) {}
        @Override public void titels(int aantal) {}
    };
}
