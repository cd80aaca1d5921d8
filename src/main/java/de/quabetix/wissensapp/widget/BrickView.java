/*
 * Shows one Brick as a list row: its metadata, a file-type icon and a preview image, drawn at full
 * opacity only when the brick's file exists locally. setBrick fills the child views that
 * onFinishInflate looked up, so the view must be inflated before setBrick is called. Tapping a
 * downloaded brick opens a viewer activity for its media type; otherwise a second tap within two
 * seconds starts DownloadBrickTask. DownloadBrickTask streams the file to the path from
 * WissensApp.getFile, shows progress in the download wrapper and then opens the brick.
 * PreviewImageTask loads the preview from disk or from the server and centres it on a background
 * image.
 */
package de.quabetix.wissensapp.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quabetix.wissensapp.HtmlBrickActivity;
import de.quabetix.wissensapp.PdfBrickActivity;
import de.quabetix.wissensapp.VideoBrickActivity;
import de.quabetix.wissensapp.WissensApp;
import de.quabetix.wissensapp.data.Brick;
import de.quabetix.wissensapp.data.User;
import de.quabetix.wissensapp.saf.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Custom Widget to hold a single Brick
 */
public class BrickView extends RelativeLayout {
    private static final String TAG = BrickView.class.getSimpleName();

    /**
     * Only stored and mirrored in the whole view's alpha by setCutOut; nothing else in this class
     * reads it.
     */
    private boolean cutOut;

    private View color = null;

    private ImageView icon = null;
    private TextView title = null;
    private TextView author = null;
    private TextView publisher = null;
    private TextView size = null;
    private TextView date = null;
    private ImageView preview = null;
    private ImageView tags = null;
    private Brick brick;
    /**
     * True when the local file for the brick exists. Set by setBrick, by delete and refresh, and
     * by DownloadBrickTask.onPostExecute; it decides whether a tap opens the brick or asks for a
     * download.
     */
    private boolean fileDownloaded = false;
    /**
     * The keyword dialog last shown, kept so that tapping a keyword in its list can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Time in milliseconds of the last tap on a brick that is not downloaded; the next tap is
     * compared against it to detect a double tap.
     */
    private long lastClick = 0;

    public BrickView(Context context) {
        super(context);
    }

    public BrickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up all child views by id once the XML has been inflated. In the layout editor
     * (isInEditMode) the lookups are skipped and every child field stays null, which the
     * null-checking setters tolerate.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            color = findViewById(R.id.filetype_color);

            icon = (ImageView) findViewById(R.id.icon);
            preview = (ImageView) findViewById(R.id.preview);
            tags = (ImageView) findViewById(R.id.tags);
            title = (TextView) findViewById(R.id.title);
            author = (TextView) findViewById(R.id.author);
            publisher = (TextView) findViewById(R.id.publisher);
            size = (TextView) findViewById(R.id.size);
            date = (TextView) findViewById(R.id.date);

            wrapper = findViewById(R.id.download_wrapper);
            progress = (ProgressBar) findViewById(R.id.progress);
            downloaded = (TextView) findViewById(R.id.downloaded);

            // The handler relies on setBrick having run, because it reads brick.id. Example: a
            // first tap at t=0 shows the hint and sets lastClick=0. A tap at t=1500 gives 1500 <=
            // 2000 and starts the download. A tap at t=2500 would instead show the hint again and
            // restart the window.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fileDownloaded)
                        startActivity();
                    else if (brick.id == Long.MIN_VALUE) {
                        // id Long.MIN_VALUE marks the not-found brick that setBrick builds for a
                        // null argument; it has nothing to download.
                        Crouton.showText((Activity) getContext(), "Dieser Baustein konnte nicht gefunden werden!", Style.ALERT);
                    } else if (System.currentTimeMillis() - lastClick <= 2000L) {
                        lastClick = System.currentTimeMillis();
                        new DownloadBrickTask().execute(brick);
                    } else {
                        lastClick = System.currentTimeMillis();
                        Crouton.showText((Activity) getContext(), "Baustein noch nicht heruntergeladen. Zum runterladen nochmal drücken!", Style.INFO);
                    }
                }
            });
            // The keyword dialog is offered only for real bricks. brick.keywords is used both as
            // the list data and for the count in the title and the hint.
            tags.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (brick.id != Long.MIN_VALUE) {
                        // Building the alert dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        // Set the dialog title
                        builder.setTitle("Schlagworte (" + brick.keywords.length + ")");

                        // List of the keywords; tapping one starts a search for it
                        ListAdapter adapter =
                                new ArrayAdapter<String>(getContext(),
                                        android.R.layout.simple_list_item_1,
                                        brick.keywords);
                        // Inflated without a parent because the dialog becomes its parent through
                        // builder.setView.
                        RelativeLayout view = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_keywords, null);
                        ((ListView)view.findViewById(R.id.keyword_list)).setAdapter(adapter);
                        ((ListView)view.findViewById(R.id.keyword_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ((Activity)getContext()).startSearch(brick.keywords[position], false, null, false);
                                // dialog is assigned by builder.show() below, before any item can
                                // be tapped, so it is set by the time this runs.
                                dialog.dismiss();
                            }
                        });
                        ((TextView)view.findViewById(R.id.hint)).setText("Dieser Baustein besitzt " + brick.keywords.length + " Schlagworte. Tippe auf ein Schlagwort um danach zu suchen.");
                        builder.setView(view);

                        // Set the action buttons
                        builder.setNeutralButton("Schließen", null);

                        dialog = builder.show();
                    }
                }
            });

            // The progress area stays hidden until DownloadBrickTask.onPreExecute shows it.
            wrapper.setVisibility(GONE);
        }

    }

    /**
     * Setzt den Titel des Bausteins
     *
     * @param title
     */
    public void setTitle(String title) {
        // Each of the setters checks for null, because the child views are null in edit mode or
        // before inflation.
        if (this.title != null)
            this.title.setText(title);
    }

    /**
     * Setzt den Autor des Bausteins
     *
     * @param author
     */
    public void setAuthor(String author) {
        if (this.author != null)
            this.author.setText(Html.fromHtml("<strong>Author</strong> " + author));
    }

    /**
     * Setzt den Herausgeber des Bausteins
     *
     * @param publisher
     */
    public void setPublisher(String publisher) {
        if (this.publisher != null)
            this.publisher.setText(Html.fromHtml("<strong>Herausgeber</strong> " + publisher));
    }

    /**
     * Setzt die Größe des Bausteins
     *
     * @param size
     */
    public void setSize(String size) {
        if (this.size != null)
            this.size.setText(Html.fromHtml("<strong>Größe</strong> " + size));
    }

    /**
     * Setzt das Datum des Bausteins
     *
     * @param date
     */
    public void setTimestamp(String date) {
        if (this.date != null)
            this.date.setText(Html.fromHtml("<strong>Datum</strong> " + date));
    }

    public Brick getBrick() {
        return brick;
    }

    /**
     * Turns a 14-digit yyyyMMddHHmmss string into dd.MM.yyyy HH:mm:ss; for example
     * "20130415093000" becomes "15.04.2013 09:30:00". Shorter strings are returned unchanged. The
     * seconds part takes everything from index 12 on, so characters after the fourteenth are kept.
     * ts must not be null.
     */
    private String parseTimestamp(String ts) {
        if (ts.length() >= 14) {
            final StringBuilder builder = new StringBuilder(12);
            builder.append(ts.substring(6, 8));
            builder.append('.');
            builder.append(ts.substring(4, 6));
            builder.append('.');
            builder.append(ts.substring(0, 4));
            builder.append(' ');
            builder.append(ts.substring(8, 10));
            builder.append(':');
            builder.append(ts.substring(10, 12));
            builder.append(':');
            builder.append(ts.substring(12));
            ts = builder.toString();
        }
        return ts;
    }

    /**
     * Setzt den Baustein und befüllt die Felder entsprechend
     *
     * @param brick
     */
    public void setBrick(Brick brick) {
        // A null brick is replaced by a not-found brick whose id is Long.MIN_VALUE. The click
        // handlers and PreviewImageTask check that id to skip downloading and fetching.
        if (brick == null) {
            Log.d(TAG, "Brick is null in setBrick(...)");
            brick = new Brick();
            brick.author = "Unbekannt";
            brick.title = "Baustein nicht gefunden!";
            brick.publisher = "Unbekannt";
            brick.mediaSize = 0;
            brick.timestamp = "19700101000000";
            brick.mediaType = Brick.MediaType.UNKNOWN;
            brick.id = Long.MIN_VALUE;
        }
        this.brick = brick;
        setTitle(brick.title);
        setAuthor(brick.author);
        setPublisher(brick.publisher);
        // The raw byte count is shown first and then overwritten below with a readable size, taken
        // from the local file when one exists.
        setSize(brick.mediaSize + " Bytes");
        setTimestamp(parseTimestamp(brick.timestamp));
        switch (brick.mediaType) {
            case UNKNOWN:
                icon.setImageResource(R.drawable.ic_filetype_doc);
                break;
            case PDF:
                icon.setImageResource(R.drawable.ic_filetype_pdf);
                break;
            case HTML:
                icon.setImageResource(R.drawable.ic_filetype_zip);
                break;
            case VIDEO:
                icon.setImageResource(R.drawable.ic_filetype_video);
                break;
            case AUDIO:
                icon.setImageResource(R.drawable.ic_filetype_audio);
                break;
            case URL:
                icon.setImageResource(R.drawable.ic_filetype_html);
                break;
            default:
                icon.setImageResource(R.drawable.ic_filetype_doc);
                break;
        }
        // The downloaded state depends only on whether the file at WissensApp.getFile exists; no
        // size or content check is made.
        File downloadedFile = WissensApp.getFile(getContext(), brick);
        fileDownloaded = downloadedFile.exists();
        if (fileDownloaded) {
            setAlphaToViews(255);

            setSize(WissensApp.readableFileSize(downloadedFile.length()));
        } else {
            // Alpha 96 of 255 dims the row to mark a brick that is not downloaded; 255 is fully
            // opaque.
            setAlphaToViews(96);

            setSize(WissensApp.readableFileSize(brick.mediaSize));
        }
        // A new preview load starts on every setBrick call, and its result is written into this
        // view's preview when it finishes.
        new PreviewImageTask().execute(brick);
    }

    /**
     * Applies one alpha value, 0 to 255, to the icon, the preview, the colour strip's background
     * drawable and every text colour, so the whole row dims or brightens together.
     */
    private void setAlphaToViews(int alpha) {
        icon.setAlpha(alpha);
        preview.setAlpha(alpha);

        color.getBackground().setAlpha(alpha);

        setColorToViews(alpha);
    }

    private void setColorToViews(int alpha) {
        // The text is always white; only the alpha channel changes.
        title.setTextColor(Color.argb(alpha, 255, 255, 255));
        author.setTextColor(Color.argb(alpha, 255, 255, 255));
        publisher.setTextColor(Color.argb(alpha, 255, 255, 255));
        size.setTextColor(Color.argb(alpha, 255, 255, 255));
        date.setTextColor(Color.argb(alpha, 255, 255, 255));
    }

    /**
     * Starts a download without checking fileDownloaded, so any existing file is overwritten by
     * the new stream.
     */
    public void doDownload() {
        Crouton.showText((Activity) getContext(), "Lade Baustein herunter...", Style.INFO);
        new DownloadBrickTask().execute(brick);
    }

    /**
     * When the brick is downloaded, asks for confirmation, deletes the file, dims the row and
     * downloads again. If the delete fails, the state is left as it was and no download starts.
     * When the brick is not downloaded, it downloads at once.
     */
    public void doRefresh() {
        if (fileDownloaded) {
            // Löscht den Baustein nach Rückfrage und lädt ihn neu herunter

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.dialog_refresh_brick_title)
                    .setMessage(R.string.dialog_refresh_brick_message)
                    .setPositiveButton(R.string.dialog_refresh_brick_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (WissensApp.getFile(getContext(), brick).delete()) {
                                Crouton.showText((Activity) getContext(), "Baustein gelöscht!", Style.INFO);
                                setAlphaToViews(96);
                                fileDownloaded = false;

                                doDownload();
                            } else {
                                Crouton.showText((Activity) getContext(), "Baustein NICHT gelöscht!", Style.ALERT);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_refresh_brick_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.show();
        } else
            doDownload();
    }

    /**
     * Opens the brick when its file is present, otherwise starts a download; DownloadBrickTask
     * opens the brick when the download succeeds.
     */
    public void doOpenPlay() {
        if (fileDownloaded) {
            startActivity();
        } else {
            Crouton.showText((Activity) getContext(), "Lade Baustein herunter...", Style.INFO);
            new DownloadBrickTask().execute(brick);
        }
    }

    /**
     * The file is deleted only when the positive button is pressed. File.delete returns false when
     * there is no file, which shows the alert and leaves fileDownloaded unchanged.
     */
    public void doDelete() {
        Log.d(TAG, "Trying to delete Brick '" + brick.id + "'...");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_delete_brick_title)
                .setMessage(R.string.dialog_delete_brick_message)
                .setPositiveButton(R.string.dialog_delete_brick_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (WissensApp.getFile(getContext(), brick).delete()) {
                            Crouton.showText((Activity) getContext(), "Baustein gelöscht!", Style.INFO);
                            setAlphaToViews(96);
                            fileDownloaded = false;
                        } else {
                            Crouton.showText((Activity) getContext(), "Baustein NICHT gelöscht!", Style.ALERT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_delete_brick_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    public void doAddFavorite() {
    }


    /**
     * Only PDF, HTML and VIDEO have a viewer activity; for other media types the intent stays null
     * and nothing happens. The brick goes in the "Brick" extra, so Brick must be Serializable or
     * Parcelable.
     */
    private void startActivity() {
        Intent intent = null;
        switch (brick.mediaType) {
            case PDF:
                intent = new Intent(getContext(), PdfBrickActivity.class);
                break;
            case HTML:
                intent = new Intent(getContext(), HtmlBrickActivity.class);
                break;
            case VIDEO:
                intent = new Intent(getContext(), VideoBrickActivity.class);
                break;
        }
        if (intent != null) {
            intent.putExtra("Brick", brick);
            getContext().startActivity(intent);
        }
    }

    /**
     * The download progress UI, visible only between DownloadBrickTask.onPreExecute and
     * onPostExecute.
     */
    private View wrapper;
    private ProgressBar progress;
    private TextView downloaded;

    public boolean isDownloaded() {
        return fileDownloaded;
    }

    /**
     * Builds a query-string suffix holding the current user's URL-encoded name and password. It
     * begins with '&', so it is appended only to media URLs that already carry a query.
     */
    private String getCredentialsForDownload() {
        WissensApp application = (WissensApp) getContext().getApplicationContext();
        User user = application.getCurrentUser();
        return "&usernameCms=" + URLEncoder.encode(user.UserName) + "&passwordUser=" + URLEncoder.encode(user.Password);
    }

    /**
     * Runs its phases in order: onPreExecute shows the progress UI, doInBackground writes the
     * stream to the brick's local file, onProgressUpdate moves the bar, and onPostExecute updates
     * the state and opens the brick. It returns the local file on success and null on failure or
     * cancellation.
     */
    private class DownloadBrickTask extends AsyncTask<Brick, Integer, File> {
        private final String TAG = DownloadBrickTask.class.getSimpleName();
        /**
         * Content-Length reported by the server, or -1 when it is unknown. In that case no
         * progress is published, so onProgressUpdate never divides by it.
         */
        private int length;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMax(100);
            progress.setProgress(0);
            downloaded.setText("Berechne...");

            wrapper.setVisibility(VISIBLE);
        }

        @Override
        protected File doInBackground(Brick... params) {
            final Brick brick = params[0];

            File file = null;
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection con = null;

            try {
                Log.d(TAG, "Trying to download Brick from '" + brick.urls.media + "'");
                final URL url;
                // The login parameters are appended only to download URLs that contain
                // "mode_DownloadBaustein"; other media URLs are fetched as they are.
                if (brick.urls.media.contains("mode_DownloadBaustein")) {
                    url = new URL(brick.urls.media.concat(getCredentialsForDownload()));
                } else {
                    url = new URL(brick.urls.media);
                }

                con = ((HttpURLConnection) url.openConnection());
                con.connect();
                int responseCode = con.getResponseCode();

                Log.d(TAG, "ResponseCode for Download-Request: " + responseCode);

                // Any status other than 200 returns null. Nothing has been opened yet at this
                // point, so the local file is left untouched.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    length = con.getContentLength();

                    Log.d(TAG, "Reported Length for Download: " + length);

                    File localFile = WissensApp.getFile(getContext(), brick);

                    Log.d(TAG, "Local File for Download is '" + localFile + "'");

                    in = con.getInputStream();
                    out = new FileOutputStream(localFile);
                    // Copies in 64 KiB chunks and checks for cancellation before each write.
                    final byte[] buffer = new byte[65536];
                    int count;
                    int downloaded = 0;

                    while ((count = in.read(buffer)) != -1) {
                        // On cancellation both streams are closed here and set to null, so the
                        // finally block only disconnects.
                        if (isCancelled()) {
                            try {
                                out.close();
                                in.close();
                            } catch (Exception e) {
                                Log.e(TAG, "Exception occured after Download canceled", e);
                            }
                            // Streams are done with; the finally block only disconnects
                            out = null;
                            in = null;

                            return null;
                        }
                        downloaded += count;
                        // Progress is published only for a known length. For example, length
                        // 2,000,000 and downloaded 500,000 shows 25 percent.
                        if (length > 0)
                            publishProgress(downloaded);
                        out.write(buffer, 0, count);
                    }

                    Log.d(TAG, "Downloaded a total of " + downloaded + " out of " + length + " Bytes");

                    // A file is returned only after the loop has reached end of stream.
                    file = WissensApp.getFile(getContext(), brick);
                } else {
                    Log.d(TAG, "Download-Request was NOT successfull");

                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();

                    if (con != null)
                        con.disconnect();

                    return null;
                }
            } catch (Exception e) {
                Log.e("DownloadTask", "Fehler beim Download der Datei vom Server: " + e.getMessage());
                // A file begun and not finished is no downloaded brick.
                if (out != null)
                    WissensApp.getFile(getContext(), brick).delete();
            } finally {
                // Close errors are ignored and the connection is always disconnected, whether the
                // copy succeeded, failed or returned early.
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException ignored) {
                }

                if (con != null)
                    con.disconnect();
            }

            Log.d(TAG, "Download finished; returning File...");

            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The multiplication is done in long to avoid int overflow: 30,000,000 * 100 already
            // exceeds Integer.MAX_VALUE. For example, 30 MB of 60 MB gives 50.
            progress.setProgress((int) (values[0] * 100L / length));

            downloaded.setText(WissensApp.readableFileSize(values[0]) + " von " + WissensApp.readableFileSize(length));
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            System.gc();

            if (file != null)
                setSize(WissensApp.readableFileSize(file.length()));

            // A null result, from failure or cancellation, counts as not downloaded.
            fileDownloaded = (file != null ? file.exists() : false);

            // Shown as downloaded only when the file is there.
            setAlphaToViews(fileDownloaded ? 255 : 96);
            wrapper.setVisibility(GONE);

            // A successful download opens the brick right away, through the same media-type switch
            // as a tap.
            if (fileDownloaded)
                startActivity();

        }

        /**
         * Returns the Content-Length last read by doInBackground, or 0 before a successful
         * response.
         */
        public long getLength() {
            return length;
        }
    }

    /**
     * Shows a loader image, then produces the preview bitmap off the UI thread and sets it in
     * onPostExecute. IOExceptions fall back to the no_preview image.
     */
    private class PreviewImageTask extends AsyncTask<Brick, Void, Bitmap> {
        private final String TAG = PreviewImageTask.class.getSimpleName();

        @Override
        protected void onPreExecute() {
            preview.setImageResource(R.drawable.loader);

            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Brick... params) {
            Bitmap result = null;
            try {
                final Brick brick = params[0];
                File file;

                // The not-found brick has no URLs to fetch, so it gets the fixed no_preview image.
                if (brick.id == Long.MIN_VALUE)
                    return BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);

                file = WissensApp.getFileForPreview(getContext(), brick);

                result = WissensApp.getPreviewForBrick(getContext(), brick);

                // A null preview means none is stored locally. The image is then fetched through a
                // URL that the application completes with the user's credentials, saved to the
                // preview file and decoded again through getPreviewForBrick.
                if (result == null) {
                    // Vorschau-Bild noch nicht lokal vorhanden

                    WissensApp application = (WissensApp) getContext().getApplicationContext();
                    String urlString = application.getUserCredentialsForUrl(brick.urls.preview);

                    Log.d(TAG, "Lade Vorschau-Bild von '" + brick.urls.preview + "' herunter...");

                    URLConnection ucon = new URL(urlString).openConnection();
                    ucon.connect();

                    // Both streams are closed also when the copy fails.
                    try (InputStream is = ucon.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                        copyStreams(is, os);
                    }

                    result = WissensApp.getPreviewForBrick(getContext(), brick);
                } else {
                    // When a preview exists, it is decoded again directly from the preview file,
                    // replacing the bitmap returned by getPreviewForBrick.
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

                    result = BitmapFactory.decodeStream(bis);

                    bis.close();
                }

                // The background resource is copied as a mutable ARGB_8888 bitmap so that a Canvas
                // can draw on it.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_back).copy(Bitmap.Config.ARGB_8888, true);

                if (result == null) {
                    result = BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
                } else {
                    Canvas canvas = new Canvas(bitmap);
                    // Centres the preview on the background. For example, a 200x150 background and
                    // a 100x100 preview give an offset of (50, 25). A preview larger than the
                    // background gets negative offsets and is clipped.
                    canvas.drawBitmap(result, (bitmap.getWidth() - result.getWidth()) / 2, (bitmap.getHeight() - result.getHeight()) / 2, new Paint());

                    // An immutable copy of the composed background is returned as the preview.
                    result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }

                return result;

            } catch (IOException e) {
                Log.w("BrickView", "Fehler beim Abruf des Vorschau-Bildes vom Server: " + e.getMessage());
                return BitmapFactory.decodeResource(getResources(), R.drawable.no_preview);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so it can set the bitmap in the view directly.
            preview.setImageBitmap(result);

            super.onPostExecute(result);
        }

        /**
         * Copies in 4 KiB chunks until end of stream. It leaves both streams open; the caller's
         * try-with-resources closes them.
         */
        private void copyStreams(InputStream is, OutputStream os) throws IOException {
            int count;
            byte data[] = new byte[4096];
            while ((count = is.read(data, 0, data.length)) != -1) {
                os.write(data, 0, count);
            }
        }
    }

    public boolean isCutOut() {
        return cutOut;
    }

    /**
     * Changes the whole view's alpha (0.75 or 1), separately from the per-child 96/255 alpha that
     * marks download state.
     */
    public void setCutOut(boolean cutOut) {
        this.cutOut = cutOut;

        setAlpha((cutOut ? 0.75f : 1f));
    }

    /**
     * Holds references to five child views and has no logic of its own.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public ImageView thumbnail;
        public TextView length;
    }
}
