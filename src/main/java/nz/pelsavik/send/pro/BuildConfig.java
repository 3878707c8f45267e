package nz.pelsavik.send.pro;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
