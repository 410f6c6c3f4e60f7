/*
 * A media controller whose hide does nothing, so once shown it stays on screen.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.widget.MediaController;

public class Mp3Controller extends MediaController {

    public Mp3Controller(Context c){
        super(c);
    }

    @Override
    public void hide(){}

}
