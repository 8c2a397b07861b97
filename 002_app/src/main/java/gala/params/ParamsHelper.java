package gala.params;

import android.os.Bundle;
import android.util.Log;

public abstract class ParamsHelper {
    public static void logBundle(String tag, String msg, Bundle bundle) {
        if (bundle != null) {
            Log.d(tag, msg + " bundle size=" +  bundle.size());
            for (String key : bundle.keySet()) {
                Log.d(tag, msg + " key[" + key + "]=" + bundle.get(key));
            }
        } else {
            Log.d(tag, msg + " Null Bundle");
        }
    }

    /**
     * This method puts the value of Operation Target into the bundle
     *
     * @param bndOperation
     *            The bundle will be set.
     */
    public static void putOperationTarget(Bundle bndOperation) {
        bndOperation.putInt("com.gala.tv.sdk.extra.EXTRA_OPERATION_TARGET", 10001);

    }

    /**
     * This method returns the result got from the bundle.
     *
     * @param bndResult
     *          The bundle contain the result
     * @return
     *          The result value, or null if there is none
     */
    public static Object parseResultData2(Bundle bndResult) {
        logBundle("ParamsHelper", "parseResultData()", bndResult);
        Object returnValue = null;
        if (bndResult != null) {

            int resultDataType = bndResult.getInt(
                    "com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_TYPE", ResultDataType.TYPE_DEFAULT);

            if (resultDataType == 0) {
                returnValue = bndResult.getParcelable("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE");
            } else if (ResultDataType.TYPE_PARCELABLE_ARRAY == resultDataType) {
                returnValue = bndResult.getParcelableArray("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE");
            } else if (ResultDataType.TYPE_PARCELABLE_ARRAY_LIST == resultDataType) {
                returnValue = bndResult.getParcelableArrayList("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE");
            } else if (ResultDataType.TYPE_STRING_ARRAY_LIST == resultDataType) {
                returnValue = bndResult.getStringArrayList("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE");
            } else if (ResultDataType.TYPE_OBJECT == resultDataType) {
                returnValue = bndResult.get("com.gala.tv.sdk.extra.EXTRA_RESULT_DATA_VALUE");
            }
        }
        return returnValue;
    }
}
