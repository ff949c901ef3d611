/*
 * Sends one stored emergency plan as an SMS text and an MMS with a voice recording over the
 * default SMS subscription, run by WorkManager. doWork reads the plan by id from EmergencyOutbox,
 * sends each channel whose status is not yet "Inviato al gestore", then asks for a retry while the
 * re-read plan is still active. Each send claims an attempt id before handing off to SmsManager;
 * outcomes arrive later through PendingIntents addressed to EmergencySent. Any exception is turned
 * into a retry rather than a failure.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class EmergencyWorker extends Worker {
    public EmergencyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        var context = getApplicationContext();
        var id = getInputData().getString("id");
        try {
            var plan = EmergencyOutbox.read(context, id);
            // An inactive plan counts as success, which stops further runs.
            if (!EmergencyOutbox.active(plan)) return Result.success();
            // Missing permission or no valid default subscription asks for a retry, so the work
            // resumes once either becomes available.
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) return Result.retry();
            var subscription = SubscriptionManager.getDefaultSmsSubscriptionId();
            if (!SubscriptionManager.isValidSubscriptionId(subscription)) return Result.retry();
            var manager = manager(context, subscription);

            // isStopped is checked before each channel so cancelled work does not start a new
            // send.
            if (!"Inviato al gestore".equals(plan.getString("sms")) && !isStopped())
                sendText(context, manager, id, plan);
            if (!"Inviato al gestore".equals(plan.getString("mms")) && !isStopped())
                sendAudio(context, manager, id, plan);
            // The plan is re-read because the sends above may have changed its stored status.
            return EmergencyOutbox.active(EmergencyOutbox.read(context, id))
                    ? Result.retry() : Result.success();
        } catch (Exception error) {
            return Result.retry();
        }
    }

    private static SmsManager manager(Context context, int subscription) {
        // From API 31 the manager comes from the system service bound to the subscription; older
        // versions use the static factory.
        if (Build.VERSION.SDK_INT >= 31)
            return context.getSystemService(SmsManager.class).createForSubscriptionId(subscription);
        return SmsManager.getSmsManagerForSubscriptionId(subscription);
    }

    private void sendText(Context context, SmsManager manager, String id, JSONObject plan)
            throws Exception {
        // A fresh attempt id each run; when claim returns false nothing is sent, and an empty
        // split sends nothing either.
        var attempt = UUID.randomUUID().toString();
        var parts = manager.divideMessage(plan.getString("text"));
        if (parts.isEmpty() || !EmergencyOutbox.claim(context, id, "sms", attempt, parts.size())) return;
        try {
            // One delivery callback per part, indexed so each part reports separately.
            var callbacks = new ArrayList<PendingIntent>(parts.size());
            for (int index = 0; index < parts.size(); index++)
                callbacks.add(callback(context, id, "sms", attempt, index));
            if (parts.size() == 1)
                manager.sendTextMessage(plan.getString("number"), null, parts.get(0),
                        callbacks.get(0), null);
            else manager.sendMultipartTextMessage(plan.getString("number"), null, parts, callbacks,
                    null);
        } catch (RuntimeException error) {
            // A synchronous send failure is recorded as a failed part 0 of this attempt.
            EmergencyOutbox.result(context, id, "sms", attempt, 0, false);
        }
    }

    private void sendAudio(Context context, SmsManager manager, String id, JSONObject plan)
            throws Exception {
        var recordingId = plan.getString("audio");
        // The id is validated before it becomes part of a file name.
        if (!EmergencyOutbox.validId(recordingId)) throw new IOException("Bozza vocale non valida.");
        var recording = new File(EmergencyOutbox.directory(context, "recordings"),
                recordingId + ".3gp");
        // The PDU is built before claiming, so a missing recording throws to doWork and retries
        // without a claim.
        var pdu = EmergencyMms.compose(plan.getString("number"), id,
                Files.readAllBytes(recording.toPath()));
        var attempt = UUID.randomUUID().toString();
        if (!EmergencyOutbox.claim(context, id, "mms", attempt, 1)) return;
        try {
            var directory = new File(context.getCacheDir(), "emergency-mms");
            // isDirectory is checked again after mkdirs in case another run created the folder in
            // between.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                throw new IOException();
            var pduFile = new File(directory, id + ".pdu");
            Files.write(pduFile.toPath(), pdu);
            // The PDU file is named after the plan id and overwritten on each attempt; the system
            // reads it through the FileProvider URI.
            manager.sendMultimediaMessage(context, FileProvider.getUriForFile(context,
                    "org.torterix.apparecchio.emergenza", pduFile), null, null,
                    callback(context, id, "mms", attempt, 0));
        } catch (Exception error) {
            EmergencyOutbox.result(context, id, "mms", attempt, 0, false);
        }
    }

    private PendingIntent callback(Context context, String id, String channel, String attempt,
            int part) {
        // Every callback shares request code 0, so the data URI built from id, channel, attempt
        // and part is what keeps the PendingIntents distinct instead of replacing each other.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, EmergencySent.class)
                .setData(Uri.parse("apparecchio-emergency://" + id + "/" + channel + "/" + attempt + "/" + part))
                .putExtra("id", id)
                .putExtra("kind", channel)
                .putExtra("attempt", attempt)
                .putExtra("part", part), PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_IMMUTABLE);
    }
}
