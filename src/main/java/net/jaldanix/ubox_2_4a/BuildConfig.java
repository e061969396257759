package net.jaldanix.ubox_2_4a;

/** 자동으로 생성된 파일입니다. 수정하지 마세요! */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
