/*
 * Keeps one process-wide word analyser built on BaseWordsAnalyse. At construction, its inherited
 * mChannelId is set to the customer id from CustomerController.
 */
package com.sellator.quavador.analyze.general;

import android.content.Context;

import com.sellator.quavador.authorize.CustomerController;

public class WordsAnalyseUtil extends BaseWordsAnalyse {

    private Context context;
    private static WordsAnalyseUtil instance;

    public static WordsAnalyseUtil getInstance(Context context){
        // Created lazily, so only the context of the first call is kept and later contexts are
        // ignored.
        if (instance == null){
            instance = new WordsAnalyseUtil(context);
        }
        return instance;
    }

    private WordsAnalyseUtil(Context context) {
        super(context);
        this.context = context;
        mChannelId = CustomerController.getInstance(context).getCustomerId();
    }
}
