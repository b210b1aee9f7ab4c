/*
 * Uploads queued media entries on a background thread in two stages: the file, with JPEG images
 * first downscaled, is PUT to the file store using a short-lived token from the API, and then a
 * record of it is sent to the API. run waits for connectivity and configured credentials, polls
 * the shared queue, and checks the cancelPendingMedia flag between stages; a cancelled entry is
 * marked, saved and its file deleted. Progress flags and the token are saved on the entry after
 * each step, so a re-queued entry skips stages already done. Failures are shown to the user, and
 * the entry is then either cancelled for statuses 400, 403, 405 and 415 or put back in the queue
 * after ten seconds. Registered callbacks hear of each state change, and notification id 2 stays
 * up while uploads run.
 */
package pl.net.cylator.eremiza.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteCallbackList;

import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.UploadingMediaListActivity;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Datagram;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;

public class MediaSenderThread implements Runnable {
    /**
     * Passed in by the service; run takes entries from it and puts retried entries back at its
     * tail.
     */
    private LinkedBlockingQueue<MediaEntry> mediaQueue;
    private RemoteCallbackList<ITerminalServiceCallback> callbackList;
    private Thread mediaSenderThread;
    /**
     * Written by close on the caller's thread and read by the loop on the worker thread; volatile
     * makes the write visible without locking.
     */
    private volatile boolean shouldStop;
    /**
     * Set by cancelPendingMedia() from any thread and reset by run before each poll; it is checked
     * between upload stages, so a cancel takes effect at the next checkpoint rather than
     * mid-request.
     */
    private volatile boolean cancelPendingMedia;
    /**
     * Lets handleMediaEntryProcessed post notification 2 only once per busy period, and lets the
     * idle branch and cancelPendingMedia() remove it.
     */
    private boolean uploadingNotificationShown;
    private TerminalService service;
    /**
     * Builds the fileDT query value as day, month, two-digit year, hour, minute and second joined
     * by dashes; it is used only on the worker thread.
     */
    private SimpleDateFormat fileSdf = new SimpleDateFormat("dd-MM-yy-HH-mm-ss", Locale.getDefault());

    public MediaSenderThread(TerminalService service, LinkedBlockingQueue<MediaEntry> mediaQueue, RemoteCallbackList<ITerminalServiceCallback> callbackList) {
        this.service = service;
        this.mediaQueue = mediaQueue;
        this.callbackList = callbackList;
    }

    /**
     * Resets shouldStop so that a closed sender can be started again, then runs this object's run
     * on a new thread.
     */
    public void start() {
        this.shouldStop = false;
        this.mediaSenderThread = new Thread(this);
        this.mediaSenderThread.start();
    }

    /**
     * Waits up to one second for the loop to see shouldStop; the interrupt then wakes a thread
     * blocked in sleep or poll, its InterruptedException is caught inside the loop, and the loop
     * condition ends it.
     */
    public void close() {
        shouldStop = true;
        if (mediaSenderThread != null) {
            try {
                mediaSenderThread.join(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaSenderThread.interrupt();
            mediaSenderThread = null;
        }
    }

    @Override
    public void run() {
        // Cleared only when a poll returns with shouldStop set; any other exit goes through the
        // loop condition.
        boolean oneMoreLoop = true;
        try {
            // Five-second delay before the first upload attempt; an interrupt only shortens it.
            Thread.sleep(5000);
        } catch (Exception e) {
            // Start sending anyway
        }
        while (oneMoreLoop && !shouldStop && !Thread.interrupted()) {
            MediaEntry mediaEntry = null;
            try {
                // Wait always for connectivity and configuration
                while (
                        (!Connectivity.isConnected(service)) ||
                                Utils.isStringNullOrEmpty(service.getConfig().getApiPasswordHash()) ||
                                Utils.isStringNullOrEmpty(service.getConfig().getApiUserLogin()) ||
                                Utils.isStringNullOrEmpty(service.getConfig().getFileDbAddress())) {
                    // While offline this rechecks every second; while connected but with login,
                    // password hash or file store address missing, each pass waits four seconds.
                    Thread.sleep(1000);
                    if (Connectivity.isConnected(service))
                        Thread.sleep(3000);
                }

                // Reset before the poll, so only a cancel requested from here on affects the entry
                // this pass takes.
                cancelPendingMedia = false;
                // Waits at most 500 ms, so with an empty queue the loop still rechecks shouldStop
                // and clears the notification about twice a second.
                mediaEntry = mediaQueue.poll(500, TimeUnit.MILLISECONDS);
                if (!shouldStop) {
                    if (mediaEntry != null) {
                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        // Announces the entry to listeners and posts the uploading notification
                        // before any network work.
                        handleMediaEntryProcessed(mediaEntry);

                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        // A stored token is reused for 25 minutes; one fetched at 10:00 is
                        // refreshed once the clock passes 10:25, and a missing token or time
                        // always forces a fetch.
                        if (
                                mediaEntry.getTokenTime() == null ||
                                        mediaEntry.getTokenBase64() == null ||
                                        new Date(mediaEntry.getTokenTime().getTime() + 25 * 60 * 1000).before(Calendar.getInstance().getTime()))
                            setUploadToken(mediaEntry);

                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        // Skipped for an entry re-queued after its file upload succeeded but the
                        // API step failed, because sentToFileDB was already saved.
                        if (!mediaEntry.isSentToFileDB()) {
                            // false means the file was missing, unreadable or empty;
                            // sendDataToFileDB has already marked the entry cancelled and saved
                            // it.
                            if (!sendDataToFileDB(mediaEntry)) {
                                // Media file unreadable, entry was cancelled
                                continue;
                            }
                        }

                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        handleMediaEntryProcessed(mediaEntry);

                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        // Skipped when a previous pass already saved sentToApi.
                        if (!mediaEntry.isSentToApi()) {
                            sendDataToApi(mediaEntry);
                        }
                        // Only the final listener update is skipped here; the entry stays as
                        // sendDataToApi saved it.
                        if (cancelPendingMedia)
                            continue;
                        handleMediaEntryProcessed(mediaEntry);
                    } else {
                        // The poll found nothing, so the uploading notification is removed once
                        // until the next entry arrives.
                        if (uploadingNotificationShown) {
                            service.getNotificationManager().cancel(2);
                            uploadingNotificationShown = false;
                        }
                    }
                } else {
                    // shouldStop
                    oneMoreLoop = false;
                }
            } catch (InterruptedException ex) {
                // Only shouldStop ends the loop
            } catch (Exception ex) {
                // Only a NetworkException carries an HTTP status; any other exception counts as
                // 503 and leads to a retry. For example, a 403 from the file store is thrown as a
                // plain Exception with the token cleared, so it is re-queued and a new token is
                // fetched.
                int statusCode;
                if (ex instanceof NetworkException)
                    statusCode = ((NetworkException) ex).getStatusCode();
                else
                    statusCode = HttpURLConnection.HTTP_UNAVAILABLE;

                Utils.log(ex, "Błąd przesyłania multimediów: ");
                // A 403 from the API shows a message asking the user to log in again instead of
                // the exception text.
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                    service.showExceptionToUser(null, "Brak uprawnień!\n\nZostały zmienione ustawienia konta zalogowanego użytkownika!\nProszę się przelogować...", true);
                else
                    service.showExceptionToUser(ex, "Błąd przesyłania multimediów: ");
                if (mediaEntry != null) {
                    try {
                        // Cancelled, unauthorized or not allowed media type or method - cancel sending
                        if (cancelPendingMedia || statusCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE || statusCode == HttpURLConnection.HTTP_BAD_METHOD || statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }

                        // Ten-second back-off on this thread, so no other entry is handled
                        // meanwhile; an interrupt here lands in the catch below, and the entry is
                        // then neither re-queued nor cancelled.
                        Thread.sleep(10000);

                        if (cancelPendingMedia) {
                            setMediaCancelled(mediaEntry);
                            continue;
                        }
                        // Goes to the tail, so other queued entries are tried before this one
                        // again.
                        mediaQueue.add(mediaEntry);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Since run resets the flag before its next poll, only the entry currently in flight is
     * cancelled, and entries still queued are processed later as usual.
     */
    public void cancelPendingMedia() {
        cancelPendingMedia = true;
        service.getNotificationManager().cancel(2);
        uploadingNotificationShown = false;
    }

    /**
     * Saves the cancelled state before deleting the file, so the stored entry reflects the cancel
     * even if the delete fails; delete's return value is ignored.
     */
    public void setMediaCancelled(MediaEntry media) {
        media.setCancelled(true);
        new DatabaseAdapter(service).saveMediaEntry(media);
        try {
            new File(media.getFilePath()).delete();
        } catch (Exception deleteException) {
            deleteException.printStackTrace();
        }
    }

    /**
     * Returns true after a successful upload and false when the file cannot be read, in which case
     * the entry is cancelled; an HTTP failure throws. On both non-throwing paths the entry is
     * saved and the original and any scaled copy are deleted, while a throw leaves the files on
     * disk for the retry.
     */
    private boolean sendDataToFileDB(MediaEntry mediaEntry) throws Exception {
        boolean result = true;
        File originalFileObj = new File(mediaEntry.getFilePath());
        // For JPEG this may be a new "_scaled.jpg" copy; otherwise it is a File for the same path
        // as the original.
        File fileObj = getScaledMediaFile(mediaEntry.getFilePath(), mediaEntry.getContentType());
        if (fileObj.exists() && fileObj.canRead() && fileObj.length() > 0) {
            // The server file name comes from the original, not the scaled copy; the address is
            // used as a prefix with no separator added.
            String uri = service.getConfig().getFileDbAddress() + "UploadFile?fileName=" + originalFileObj.getName();

            uri += "&forbidSave=true&fileDT=" + fileSdf.format(mediaEntry.getAquireTime());

            // Add geo location (if not null)
            if (mediaEntry.getLatitude() != null && mediaEntry.getLongitude() != null) {
                uri += "&lat=" + mediaEntry.getLatitude().toString();
                uri += "&lon=" + mediaEntry.getLongitude().toString();
            }

            HttpConnection httpConnection = new HttpConnection();
            try {
                httpConnection.open(uri, HttpConnection.RequestMethod.PUT, 60000);

                httpConnection.setHeader("Content-Type", mediaEntry.getContentType());
                httpConnection.setHeader("Token", mediaEntry.getTokenBase64());
                if (!httpConnection.send(fileObj)) {
                    // Clears and saves the token so the retry fetches a fresh one; throwing a
                    // plain Exception instead of a NetworkException makes run treat this as 503
                    // and re-queue rather than cancel.
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) { // Unauthorized
                        mediaEntry.setTokenBase64(null);
                        mediaEntry.setTokenTime(null);

                        new DatabaseAdapter(service).saveMediaEntry(mediaEntry);

                        throw new Exception("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse());
                    }
                    throw new NetworkException("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse(), httpConnection.getResponseCode());
                } else {
                    // A blank body is treated as failure because the body is stored as the entry's
                    // file link.
                    if (Utils.isStringNullOrEmptyOrWhitespace(httpConnection.getResponse()))
                        throw new Exception("Empty response from FileDB server!");
                    mediaEntry.setSentToFileDB(true);
                    mediaEntry.setFileDbLink(httpConnection.getResponse());
                    result = true;
                }
            } finally {
                httpConnection.close();
            }
        } else {
            // Marks the entry cancelled directly; the save and file deletion after this block
            // still run.
            mediaEntry.setCancelled(true);
            service.showExceptionToUser(null, "Błąd przesyłania multimediów", true);
            result = false;
        }
        new DatabaseAdapter(service).saveMediaEntry(mediaEntry);
        try {
            // The original is deleted only when its path differs from the upload file, then the
            // upload file is deleted; for a non-scaled file both are the same path.
            if (originalFileObj.exists() && !originalFileObj.equals(fileObj))
                originalFileObj.delete();
            fileObj.delete();
        } catch (Exception deleteException) {
            deleteException.printStackTrace();
        }

        return result;
    }

    /**
     * Sends a GET with a JWT header built from the login and password hash, stores the response
     * body as the token with the current time, and saves the entry so a re-queued pass can reuse
     * the token within 25 minutes.
     */
    private void setUploadToken(MediaEntry mediaEntry) throws Exception {
        HttpConnection httpConnection = new HttpConnection();
        try {
            httpConnection.open(service.getConfig().getApiPath() + "Terminal/GetFileDbToken", HttpConnection.RequestMethod.GET);
            httpConnection.setHeader("Content-Type", "application/xml");

            httpConnection.setHeader("JWT", Utils.createJwtHeader(service.getConfig().getApiUserLogin(), service.getConfig().getApiPasswordHash()));
            if (!httpConnection.execute()) {
                throw new NetworkException("Status code = " + httpConnection.getResponseCode() + ". " + httpConnection.getResponse(), httpConnection.getResponseCode());
            } else {
                if (Utils.isStringNullOrEmpty(httpConnection.getResponse()))
                    throw new Exception("Serwer API nie zwrócił tokena autoryzacyjnego");
                mediaEntry.setTokenBase64(httpConnection.getResponse());
                mediaEntry.setTokenTime(Calendar.getInstance().getTime());
                new DatabaseAdapter(service).saveMediaEntry(mediaEntry);
            }
        } finally {
            httpConnection.close();
        }

    }

    private void sendDataToApi(MediaEntry media) throws Exception {
        Datagram gram = new Datagram(HttpConnection.RequestMethod.PUT, service.getConfig().getApiPath() + "Terminal/CreateMedia", media, "Pomyślnie wysłano zdjęcie", "Błąd wysyłania zdjęcia: ");
        // sentToApi is set and saved only if this call returns without throwing; a throw sends
        // control to run's catch.
        service.sendDatagramToApiSync(gram);

        media.setSentToApi(true);
        new DatabaseAdapter(service).saveMediaEntry(media);
    }

    /**
     * Only readable, non-empty files with content type image/jpeg are scaled, and the connection
     * speed picks the target size.
     */
    private File getScaledMediaFile(String filePath, String contentType) {
        File fileObj = new File(filePath);
        if (fileObj.exists() && fileObj.canRead() && fileObj.length() > 0) {
            if ("image/jpeg".equals(contentType)) {
                return scaleImage(filePath, Connectivity.isConnectedFast(service));
            }
        }
        return fileObj;
    }

    /**
     * Returns the original file when the bounds cannot be read, when the image is already within
     * the limit, or when scaling throws; otherwise it returns a new JPEG at quality 80 next to the
     * original.
     */
    private File scaleImage(String filePath, Boolean isFastConnection) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOptions);
        int width = bitmapOptions.outWidth;
        int height = bitmapOptions.outHeight;
        if (width > 0 && height > 0) {
            // For example, a 4000x3000 photo on a slow link has max 4000, desired 1024 and factor
            // 3.90625; the decode uses sample size 3, and the bitmap is then scaled to 1024x768.
            double max = Math.max(width, height);
            double desired = isFastConnection ? 1920.0 : 1024.0;
            Bitmap fullBitmap = null, bitmapPhoto = null;
            if (max > desired) {
                try {
                    System.gc();
                    double factor = max / desired;
                    bitmapOptions.inJustDecodeBounds = false;
                    // factor is above 1 here, so the sample size is at least 1; this decode only
                    // reduces memory use, and createScaledBitmap sets the exact size.
                    bitmapOptions.inSampleSize = (int) Math.floor(Math.max(factor, 1));
                    bitmapOptions.inPurgeable = true;
                    fullBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
                    bitmapPhoto = Bitmap.createScaledBitmap(fullBitmap, (int) (width / factor), (int) (height / factor), true);
                    // Replaces everything from the last dot, so "photo.jpg" becomes
                    // "photo_scaled.jpg"; a path with no dot makes substring throw, and the
                    // original file is returned.
                    String finalPath = filePath.substring(0, filePath.lastIndexOf(".")) + "_scaled.jpg";
                    Bitmap.CompressFormat compressType = Bitmap.CompressFormat.JPEG;
                    OutputStream out = null;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(finalPath, false));
                        bitmapPhoto.compress(compressType, 80, out);
                        out.flush();
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (Exception closeException) {
                            closeException.printStackTrace();
                        }
                    }
                    fullBitmap.recycle();
                    System.gc();

                    try {
                        // Copies the original EXIF into the scaled file, then overwrites the
                        // stored dimensions with the scaled ones; a failure here is only logged,
                        // and the scaled file is still returned.
                        ExifInterface newEI = new ExifInterface(finalPath);
                        ExifInterface oldEI = new ExifInterface(filePath);
                        Utils.copyExif(oldEI, newEI);
                        newEI.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(bitmapPhoto.getHeight()));
                        newEI.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(bitmapPhoto.getWidth()));
                        newEI.saveAttributes();
                    } catch (Exception exifException) {
                        Utils.log(exifException, "Błąd zapisu EXIF multimediów: ");
                    }

                    return new File(finalPath);
                } catch (Throwable e) {
                    Utils.log(e, "Błąd skalowania multimediów: ");
                } finally {
                    // Also runs after the successful return above, so the scaled bitmap is freed
                    // on every path.
                    if (bitmapPhoto != null) {
                        bitmapPhoto.recycle();
                    }
                    System.gc();
                }
            }
        }

        return new File(filePath);
    }

    /**
     * Posts the notification once per busy period, then reports the entry to every registered
     * callback under the service's broadcast lock, because a RemoteCallbackList allows only one
     * broadcast at a time.
     */
    private void handleMediaEntryProcessed(MediaEntry mediaEntry) {
        if (!uploadingNotificationShown) {
            Intent uploadIntent = new Intent(service.getApplicationContext(), UploadingMediaListActivity.class);
            uploadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            uploadIntent.putExtra("media", mediaEntry);
            // Uses the current time in seconds as the request code, so intents from different
            // seconds stay separate; within the same second FLAG_UPDATE_CURRENT replaces the
            // extras.
            PendingIntent uploadPendingIntent = PendingIntent.getActivity(service.getApplicationContext(), (int) (Calendar.getInstance().getTimeInMillis() / 1000), uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "service")
                    .setTicker("Trwa wysyłanie multimediów")
                    .setContentTitle("Trwa wysyłanie multimediów")
                    .setContentText("Kliknij aby zobaczyć status").setPriority(NotificationCompat.PRIORITY_LOW).setSmallIcon(R.drawable.upload).setContentIntent(uploadPendingIntent).build();
            service.getNotificationManager().notify(2, notification);
            uploadingNotificationShown = true;
        }

        synchronized (service.getBroadcastSync()) {
            int broadcastCount = callbackList.beginBroadcast();
            for (int i = 0; i < broadcastCount; i++) {
                try {
                    // A failing listener is logged and shown to the user, and the remaining
                    // listeners are still called.
                    callbackList.getBroadcastItem(i).handleMediaEntryChanged(mediaEntry, true);
                } catch (Exception ex) {
                    Utils.log(ex, "Błąd zmiany stanu wysyłania multimediów: ");
                    service.showExceptionToUser(ex, "Błąd zmiany stanu wysyłania multimediów: ");
                }
            }
            // Must pair with beginBroadcast, or the next broadcast on this list fails.
            callbackList.finishBroadcast();
        }
    }
}
