// Stand-in for the Kingdee Cosmic platform (kd.bos): a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
