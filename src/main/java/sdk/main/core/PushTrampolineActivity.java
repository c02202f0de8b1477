package sdk.main.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import sdk.main.core.pushmessaging.DismissNotificationReceiver;
import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.TimerNotificationService;

/**
 * Receives notification clicks and button taps, records the action with its index (0 body,
 * buttons from 1), then opens the message or button link, or else the wrapped intent. A tap that
 * carries its notification's id ends that notification as a dismissal does, countdown included.
 */
public class PushTrampolineActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the action, so the notification ends even when opening the link fails.
        if (getIntent().hasExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID)) {
            new DismissNotificationReceiver().onReceive(this, getIntent());
        }
        // Without a wrapped intent nothing is recorded or opened; the activity only finishes.
        Intent wrapped = getIntent().getParcelableExtra(PushHandler.EXTRA_INTENT);
        if (wrapped != null) {
            // The SDK's class loader is needed to unparcel the PushMessage from the nested bundle.
            wrapped.setExtrasClassLoader(getClassLoader());
            // A missing index counts as a click on the body.
            int index = wrapped.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, 0);
            Bundle extras = wrapped.getBundleExtra(PushHandler.EXTRA_MESSAGE);
            PushMessage message = null;
            if (extras != null) {
                extras.setClassLoader(getClassLoader());
                message = extras.getParcelable(PushHandler.EXTRA_MESSAGE);
            }
            Uri link = null;
            if (message != null) {
                // Recorded before anything opens, so the action is kept even if opening fails.
                message.recordAction(this, index);
                // Index n, counted from 1, reads button n-1.
                link = index == 0 ? message.getLink() : message.getButtons().get(index - 1).getLink();
            }
            try {
                // A button without a link has an empty one.
                if (link != null && !Uri.EMPTY.equals(link)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, link));
                } else if (PushHandler.useAdditionalIntentRedirectionChecks && !opensThisApp(wrapped)) {
                    CoreInternal.sharedInstance().L.w("[PushTrampolineActivity] refused an intent that leaves the app: " + wrapped);
                } else {
                    // With the check flag off, the wrapped intent starts as given.
                    startActivity(wrapped);
                }
            } catch (Exception e) {
                CoreInternal.sharedInstance().L.e("[PushTrampolineActivity] could not open the push action, " + e.getMessage());
            }
        }
        // Finishes in every case, so the trampoline never stays on screen.
        finish();
    }

    private boolean opensThisApp(Intent intent)
    {
        // An intent that no activity resolves counts as leaving the app.
        ComponentName target = intent.resolveActivity(getPackageManager());
        return target != null && getPackageName().equals(target.getPackageName());
    }
}
