/*
 * Factory whose one method returns a new SuitLiveHandler as the BaseLiveAnalyse.
 */
package com.sellator.quavador.analyze.live;

import android.content.Context;

public class DefaultLiveAnalyseFactory {

    public BaseLiveAnalyse createLiveAnalyse(Context context){
        return new SuitLiveHandler(context);
    }
}
