package de.seldelia.infoman.io.linux.comm.firewall;

/**
 * Represents the tables in Iptables.
 *
 */
public final class FirewallTable {
    /**
     * Constant for the input table.
     */
    public static final int INPUT = 0;
    /**
     * Constant for the forward table.
     */
    public static final int FORWARD = 1;
    /**
     * Constant for the output table.
     */
    public static final int OUTPUT = 2;
    /**
     * String representations of the tables.
     */
    public static String[] TABLES = new String[] { "input", "forward", "output" };

    /**
     * No instances please.
     */
    private FirewallTable() {
        super();
    }

    /**
     * Get the corresponding table id for the given string.
     * @param table A string representing one of the above defined tables.
     * @return the integer representation
     */
    public static int getTableId(String table) {
        for (int i = 0; i < TABLES.length; i++) {
            if (TABLES[i].equalsIgnoreCase(table)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unkown table: " + table);
    }

    /**
     * Get the corresponding table string for the given id.
     * @param tableId Id represeting one of the above constants.
     * @return the string representation (lowercase)
     */
    protected static String getTableName(int tableId) {
        if (tableId < 0 || tableId >= TABLES.length) {
            throw new IllegalArgumentException("table id:" + tableId +
                " not defined");
        } else {
            return TABLES[tableId];
        }
    }
}
