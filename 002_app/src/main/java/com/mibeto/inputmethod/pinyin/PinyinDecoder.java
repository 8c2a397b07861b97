package com.mibeto.inputmethod.pinyin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The pinyin decoder the input method binds to (PinyinDecoderService, in this process): a search
 * over the typed letters gives candidates, choose fixes one, and the split starts say where each
 * syllable of the letters begins (element 0 holds the syllable count, the last the end).
 */
public interface PinyinDecoder extends IInterface {

    int search(byte[] pinyin, int length) throws RemoteException;

    int deleteSearch(int pos, boolean isPosInSplid, boolean clearFixed) throws RemoteException;

    int choose(int index) throws RemoteException;

    void resetSearch() throws RemoteException;

    String getChoice(int index) throws RemoteException;

    List getChoiceList(int start, int count, int fixedLength) throws RemoteException;

    int getFixedLength() throws RemoteException;

    String getPinyinString(boolean decoded) throws RemoteException;

    int getPinyinStringLength(boolean decoded) throws RemoteException;

    int[] getSplitStarts() throws RemoteException;

    int getPredictCount(String history) throws RemoteException;

    List getPredictList(int start, int count) throws RemoteException;

    abstract class Stub extends Binder implements PinyinDecoder {
        private static final String DESCRIPTOR = "com.mibeto.inputmethod.pinyin.PinyinDecoder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PinyinDecoder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PinyinDecoder ? (PinyinDecoder) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
