/** Stand-in for the kd.bos platform's LocaleString: a multi-language text, here one text for every locale. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
