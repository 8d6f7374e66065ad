package com.pelrilia.mbsaen.jobs;

import android.view.ViewGroup;
import android.widget.EditText;
import com.pelrilia.mbsaen.host.Host;

/** Shared steps of the job tests. */
class Jobs {
    /** The server's set_config operation, for Host's start-up list. */
    static String config(String key, Object value) {
        return "{\"op\":\"set_config\",\"key\":\"" + key + "\",\"value\":" + value + "}";
    }

    /** Types the last code the server printed into the code field of the LoginView with this id name. */
    static void typeCode(Host host, String loginView) {
        ((EditText) ((ViewGroup) host.find(loginView)).getChildAt(0)).setText(host.lastCode());
    }
}
