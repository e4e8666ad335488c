package pt.belmeria.oitvremote;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
