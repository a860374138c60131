/*
 * Builds a dialog that asks for a file name and saves a copy of a given sound file under that name
 * in Main2Activity.recordsFolder. The constructor creates the dialog at once. When the dialog
 * shows, it wires a text watcher that validates the name and an OK handler that confirms
 * overwrites and then calls copy. copy writes the bytes, records the name and pitch in shared
 * preferences, and registers the file with the media store. Callers reach the dialog through
 * getAlertDialog.
 */
package com.lorvivia.svoicechange;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SaveAlertDialogBuilder extends AlertDialog.Builder {
    // Characters rejected in user-entered file names.
    private static final char[] ILLEGAL_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
    private AlertDialog alertDialog;
    /**
     * Latest text from the name field, updated by the text watcher; it stays empty until the user
     * types, so OK does nothing before then.
     */
    private String filename = "";
    private Context context;
    /**
     * Preferences file "pref", holding two colon-joined parallel lists, dst_filenames and
     * dst_pitches, which copy reads and rewrites.
     */
    private SharedPreferences sPref;

    public SaveAlertDialogBuilder(final Context context, final File srcSound, final float pitch) {
        super(context);
        this.context = context;
        sPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.save_prompt, null);

        this.setView(promptsView)
                .setTitle(R.string.save_file_dialog_title)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
        final TextView errorText = promptsView.findViewById(R.id.error_text);
        // The dialog is created here so the show listener can reach its buttons; getButton returns
        // a button only once the dialog is shown, which is why the wiring happens inside onShow.
        alertDialog = this.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the click listener keeps the dialog open on click; it is dismissed
                // explicitly only after a successful copy.
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A disabled button means the name holds an illegal character, and an
                        // empty name is ignored as well.
                        if (!positiveButton.isEnabled() || filename.length() == 0) {
                            return;
                        }

                        // Adds the extension unless it is already there: "take1" becomes
                        // "take1.wav", while "take1.wav" stays as typed.
                        final File dstSound = new File(Main2Activity.recordsFolder + '/' + filename + (filename.endsWith(".wav") ? "" : ".wav"));

                        // An existing file needs a second confirmation; cancelling it leaves the
                        // save dialog open for another name.
                        if (dstSound.exists()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setMessage(R.string.file_already_exists_rewrite);
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    copyOrShowError(srcSound, dstSound, pitch, errorText);
                                }
                            });
                            alert.setNegativeButton(android.R.string.cancel, null);
                            alert.show();
                        } else {
                            copyOrShowError(srcSound, dstSound, pitch, errorText);
                        }
                    }
                });

                userInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit rechecks the whole name, so deleting the last bad character
                        // enables OK again.
                        filename = userInput.getText().toString();

                        for (char illegalCharacter : ILLEGAL_CHARACTERS) {
                            if (filename.contains("" + illegalCharacter)) {
                                errorText.setVisibility(View.VISIBLE);
                                errorText.setText(R.string.entered_illegal_characters);
                                positiveButton.setEnabled(false);
                                return;
                            }
                        }

                        errorText.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });
    }

    /** Closes the dialog after a successful copy; after a failed one, it stays open and says so. */
    private void copyOrShowError(File src, File dst, float pitch, TextView errorText) {
        if (copy(src, dst, pitch)) {
            alertDialog.dismiss();
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.write_error);
        }
    }

    /** Returns false when the copy failed; an existing file under dst's name is then kept. */
    public boolean copy(File src, File dst, float pitch) {
        // The existing file is moved aside rather than deleted, so a failed copy can put it back.
        File previous = new File(dst.getPath() + ".previous");
        try {
            if (dst.exists()) {
                dst.renameTo(previous);
            }

            String dstFilename = dst.getName();
            List<String> dstFilenames = new ArrayList<>();
            List<String> dstPitches = new ArrayList<>();

            // Split undoes join, which ends each value with a colon: "a.wav:b.wav:" gives [a.wav,
            // b.wav]. The watcher rejects ':', so a stored name never splits apart. An empty
            // stored string yields one empty entry.
            dstFilenames.addAll(Arrays.asList(sPref.getString("dst_filenames", "").split(":")));
            dstPitches.addAll(Arrays.asList(sPref.getString("dst_pitches", "").split(":")));

            // Both iterators advance together, which keeps entry i of each list paired. A pair
            // whose file is gone from the records folder is dropped.
            for (Iterator<String> dstPitchesIter = dstPitches.iterator(), dstFilenamesIter = dstFilenames.iterator(); dstFilenamesIter.hasNext(); ) {
                String existingFilename = dstFilenamesIter.next();
                dstPitchesIter.next();
                if (!new File(Main2Activity.recordsFolder + '/' + existingFilename).exists()) {
                    dstFilenamesIter.remove();
                    dstPitchesIter.remove();
                }
            }

            // An entry with the same name left from an earlier save is kept, so overwriting a file
            // adds a second pair for it.
            dstFilenames.add(dstFilename);
            dstPitches.add(String.valueOf(pitch));

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];

            int len;
            try {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }

            // Preferences are saved only after the bytes are written, so a failed byte copy leaves
            // them unchanged; commit writes synchronously.
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString("dst_filenames", join(dstFilenames.toArray()));
            editor.putString("dst_pitches", join(dstPitches.toArray()));
            editor.commit();

            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DATA, dst.getPath());
            // The title is the name as typed, which may lack the .wav extension that the path has.
            v.put(MediaStore.Audio.Media.TITLE, filename);
            v.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.me));
            v.put(MediaStore.Audio.Media.ALBUM, context.getString(R.string.app_name));
            v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);

            ContentResolver resolver = context.getContentResolver();
            // Looks up a row with the same path, so a rewritten file updates its media store entry
            // instead of adding another.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID},
                    "_DATA = ?", new String[]{dst.getPath()}, null);

            if (cursor != null && cursor.moveToFirst()) {
                resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "_DATA = ?",
                        new String[]{dst.getPath()});
            } else {
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            }
            if (cursor != null) {
                cursor.close();
            }
            // Reached only when every step succeeded, so the moved-aside file is no longer needed.
            previous.delete();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed save leaves no partial copy, and the earlier file comes back.
            dst.delete();
            previous.renameTo(dst);
            return false;
        }
        return true;
    }

    /**
     * Ends every value with ':', including the last: [a.wav, 1.5] gives "a.wav:1.5:". An empty
     * array gives an empty string.
     */
    public static String join(Object[] values) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            result.append(values[i]);
            result.append(":");
        }
        return result.toString();
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }
}
