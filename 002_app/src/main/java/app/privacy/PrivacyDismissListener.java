package app.privacy;

import android.content.DialogInterface;

class PrivacyDismissListener implements DialogInterface.OnDismissListener {
    final UserPrivacyTask userPrivacyTask;

    PrivacyDismissListener(UserPrivacyTask userPrivacyTask) {
        this.userPrivacyTask = userPrivacyTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If no dialog is recorded, getCurrentTask() returns null; the resulting exception is
        // caught and the activity stays open.
        try {
            // Close the activity when the privacy terms were not accepted
            if (!UserPrivacyTask.getCurrentTask().isAccepted()) {
                UserPrivacyTask.getActivity(userPrivacyTask).finish();
                UserPrivacyTask.setTaskRunning(false);
            }
        } catch (Exception e) {e.printStackTrace();}
    }
}
