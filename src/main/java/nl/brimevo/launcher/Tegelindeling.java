/*
 * Sets the tile bar layout as a fixed table: each entry gives a place's section number, whether
 * the tile is large, whether it only appears under a condition, and the reason it is there.
 */
package nl.brimevo.launcher;

/**
 * De indeling van de tegelbalk: per plek de sectie, of de tegel groot is, of hij alleen onder
 * een voorwaarde verschijnt, en waarom hij daar staat.
 */
final class Tegelindeling {

	/**
	 * Named aliases for the size flag, so entries in the table read as GROOT or KLEIN instead of a
	 * bare boolean.
	 */
	static final boolean GROOT = true;
	static final boolean KLEIN = false;

	static final class Plek {
		final int sectie;
		final boolean groot;
		/**
		 * When true, the tile at this place only appears while its condition holds.
		 */
		final boolean voorwaardelijk;
		/** Waarom de tegel op deze plek staat. */
		final String waarom;

		Plek(int sectie, boolean groot, boolean voorwaardelijk, String waarom) {
			this.sectie = sectie;
			this.groot = groot;
			this.voorwaardelijk = voorwaardelijk;
			this.waarom = waarom;
		}
	}

	/**
	 * Array order is the order of the places, while the section numbers are not in sequence; both
	 * conditional entries are small.
	 */
	static final Plek[] PLEKKEN = {
			new Plek(0, GROOT, false,
					"Waarvoor een TV aangaat. Vooraan, zoals in de lijst."),
			new Plek(8, GROOT, false,
					"Direct na Live TV, zoals in de lijst: live beeld en live geluid horen naast elkaar "
					+ "(gekozen 26-09-2026). Hij staat er altijd, ook zonder radio in de afspeellijst - dan "
					+ "zegt OK dat."),
			new Plek(1, GROOT, false,
					"Afspelen, en dus groot."),
			new Plek(2, GROOT, false,
					"Afspelen, en dus groot. De vierde: de rij is vol."),
			new Plek(3, KLEIN, false,
					"Afspelen, en sinds 15-10-2026 een eigen wereld in de zenderlijst. Toch KLEIN "
					+ "en vooraan in de strook, gekozen door de eigenaar: de grote rij is vol, "
					+ "en hij zou er Radio of een andere grote tegel uit duwen."),
			new Plek(10, KLEIN, false,
					"Alleen in de tegels, sinds 08-10-2026, gekozen door de eigenaar als "
					+ "'zenderlijst beheren'. Sinds 14-10-2026 opent hij het scherm Afspeellijsten, "
					+ "met het korte woord van voor die dag: de categorie heet "
					+ "Afspeellijsten, en dat past niet op een kleine tegel."),
			new Plek(4, KLEIN, false,
					"Zoals in de lijst, na wat er te kijken valt."),
			new Plek(5, KLEIN, true,
					"Alleen als er een versie klaarstaat; achteraan, zodat er niets verschuift."),
			new Plek(7, KLEIN, true,
					"Alleen als de admin het aanzette; als laatste, zoals in de lijst.")
	};

	/**
	 * Private constructor, so the class only holds the table and is never instantiated.
	 */
	private Tegelindeling() {}
}
