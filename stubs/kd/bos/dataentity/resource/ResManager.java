/** Stand-in for the kd.bos platform's ResManager: multi-language texts, here always the given text. */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the default text as given; the key, project and arguments pick no translation here.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
