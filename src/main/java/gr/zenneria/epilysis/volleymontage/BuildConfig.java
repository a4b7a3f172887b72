package gr.zenneria.epilysis.volleymontage;

public final class BuildConfig {
    public BuildConfig() {
    }

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "gr.zenneria.epilysis.volleymontage";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 581;
    public static final String VERSION_NAME = "100";
}
