// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    default void setLocaleValue_en(String value) {
        put("en", value);
    }

    default void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    default void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }
}
