// Stand-in for the Yandex AppMetrica analytics SDK: a plain stand-in with the one call BaseActivity
// makes. The served library needs a vendor-issued key and can't run under Robolectric. It sends nothing.
package com.yandex.metrica;

import android.app.Activity;

public class YandexMetrica {
    public static void onPauseActivity(Activity activity) {}
}
