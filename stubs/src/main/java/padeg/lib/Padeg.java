package padeg.lib;

/**
 * Stand-in for the Russian declension library padeg.lib, which no registry serves. It declines
 * nothing: names and posts come back in the form given. getSex reads the patronymic ending.
 */
public final class Padeg {

    private Padeg() {
    }

    public static String getFIOPadegFS(String fio, boolean sex, int padeg) {
        return fio;
    }

    public static String getFIOPadegFSAS(String fio, int padeg) {
        return fio;
    }

    public static String getAppointmentPadeg(String appointment, int padeg) {
        return appointment;
    }

    public static String getOfficePadeg(String office, int padeg) {
        return office;
    }

    /**
     * 1 for a male patronymic (ending "ич"), 0 for a female one (ending "на"), -1 otherwise.
     */
    public static int getSex(String middleName) {
        String name = middleName == null ? "" : middleName.trim().toLowerCase();
        if (name.endsWith("ич")) {
            return 1;
        }
        return name.endsWith("на") ? 0 : -1;
    }
}
