// Stand-in for the scanner library com.yzq.zxinglibrary, which is not served.
// Only the members this app calls: the scan options handed to CaptureActivity
// in the "zxingConfig" intent extra, which this stand-in keeps and does not act on.
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Beep when a code has been decoded. */
    private boolean playBeep;
    /** Vibrate briefly when a code has been decoded. */
    private boolean shake;

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }
}
