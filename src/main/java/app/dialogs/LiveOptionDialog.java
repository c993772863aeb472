/*
 * Lets the viewer of a PlayActivity pick the audio track and the subtitle language, size and
 * colour. The caller clears and fills the audio list through resetAudioOptions and addAudioOption
 * before showing the dialog, because each show rebuilds all four spinners from that list and from
 * the preferences saved in AuthManager. Choices are written back to those preferences and passed
 * to the activity. Audio picks call selectTrack, and language picks either reload subtitles or
 * open a .srt file chooser, then close the dialog. Size and colour picks reapply the subtitle
 * style.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.PlayActivity;

import app.media.FileChooser;

import java.io.File;
import java.util.ArrayList;

/**
 * Playback options dialog for audio track and subtitle language, size and colour. The constructor
 * casts the context, so only a PlayActivity can open it.
 */
public class LiveOptionDialog extends Dialog {
    /**
     * Used for string lookups and adapters; it is the same object that activity holds.
     */
    Context context;
    public LiveOptionDialog(Context c) {
        super(c, R.style.MyDialog);
        context = c;
        activity = (PlayActivity)c;
    }

    PlayActivity activity;
    String[] langNames;
    String[] sizeNames;
    String[] colorNames;
    Spinner audioLangSpinner,subtitleSizeSpinner,subtitleColorSpinner,subtitleLangSpinner;
    /**
     * Placeholder; onShow replaces it with an array sized to the current options, or with a single
     * not-available entry.
     */
    String[] audioTracks = new String[10];
    /**
     * Holds at most 10 entries, since addAudioOption drops anything past the tenth.
     */
    ArrayList<LanguageOption> audioOptions=new ArrayList<>();

    /**
     * Spinner position of the current audio track. It is preselected on show only when it is below
     * the number of options, and it is updated when the viewer picks another track.
     */
    int selectedAudio=0;

    /**
     * Calls made while the dialog is already showing appear only on the next show, because the
     * spinner adapter is built in onShow.
     */
    public void addAudioOption(int groupIndex,int trackIndex,String language) {
        if (audioOptions.size()<10) audioOptions.add(new LanguageOption(groupIndex,trackIndex,language));
    }
    /**
     * Empties the list and records which position to preselect; that index refers to the order of
     * the addAudioOption calls that follow.
     */
    public void resetAudioOptions(int selected) {
        audioOptions.clear();
        selectedAudio=selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_liveoption_dark);

        audioLangSpinner = (Spinner) findViewById(R.id.option_audio_lang_spinner);

        // The order matches the position-to-code switch in the subtitle language listener:
        // position 0 is off, 1 to 7 are languages and 8 imports a file.
        langNames = new String[9];
        langNames[0] = context.getString(R.string.lang_off);
        langNames[1] = context.getString(R.string.lang_por);
        langNames[2] = context.getString(R.string.lang_por2);
        langNames[3] = context.getString(R.string.lang_spa);
        langNames[4] = context.getString(R.string.lang_eng);
        langNames[5] = context.getString(R.string.lang_chi);
        langNames[6] = context.getString(R.string.lang_jpn);
        langNames[7] = context.getString(R.string.lang_kor);
        langNames[8] = context.getString(R.string.lang_import);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // audio track spinner
                if (audioOptions.size()>0) { // has audio tracks
                    audioTracks = new String[audioOptions.size()];
                    for (int i=0;i<audioOptions.size();i++) audioTracks[i] = audioOptions.get(i).label;
                    ArrayAdapter<String> audios = new ArrayAdapter<String>(context, R.layout.spinner_style_dark, audioTracks);
                    audioLangSpinner.setAdapter(audios);
                    // For example, a saved index of 3 with two tracks is skipped and the spinner
                    // stays on its first entry.
                    if (selectedAudio<audioOptions.size()) audioLangSpinner.setSelection(selectedAudio);

                    audioLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Captured after the preselection above, so the callback the spinner
                        // reports for that entry is ignored and only a real change switches
                        // tracks.
                        int lastPosition = audioLangSpinner.getSelectedItemPosition();
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (lastPosition!=position) {
                                lastPosition=position;
                                selectedAudio=position;
                                // Position indexes audioOptions directly, because the adapter
                                // array was built from it in the same order; position 1 selects
                                // the second added track.
                                activity.selectedAudioGroup = audioOptions.get(position).groupIndex;
                                activity.selectedAudioTrack = audioOptions.get(position).trackIndex;
                                activity.selectTrack(audioOptions.get(position).groupIndex,audioOptions.get(position).trackIndex);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                } else { // no audio tracks
                    audioTracks = new String[1];
                    audioTracks[0] = activity.getString(R.string.not_available);
                    ArrayAdapter<String> audios = new ArrayAdapter<String>(context, R.layout.spinner_style_dark, audioTracks);
                    audioLangSpinner.setAdapter(audios);
                }
                // A single real track, or the not-available entry, leaves the spinner disabled and
                // unfocusable, so it can be changed only when there are at least two tracks.
                if (audioOptions.size()>1) {
                    audioLangSpinner.setEnabled(true);
                    audioLangSpinner.setFocusable(true);
                }
                else {
                    audioLangSpinner.setEnabled(false);
                    audioLangSpinner.setFocusable(false);
                }

                // subtitle language spinner
                subtitleLangSpinner = (Spinner) findViewById(R.id.option_subtitle_lang_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_style_dark, langNames);
                subtitleLangSpinner.setAdapter(adapter);
                // An empty code means subtitles are off; a code missing from this chain leaves the
                // spinner on the adapter's first entry.
                String lang = AuthManager.prefs.getString("subtitle_lang", "");;
                if ("".equals(lang)) subtitleLangSpinner.setSelection(0);
                else if ("por".equals(lang)) subtitleLangSpinner.setSelection(1);
                else if ("por2".equals(lang)) subtitleLangSpinner.setSelection(2);
                else if ("spa".equals(lang)) subtitleLangSpinner.setSelection(3);
                else if ("eng".equals(lang)) subtitleLangSpinner.setSelection(4);
                else if ("chi".equals(lang)) subtitleLangSpinner.setSelection(5);
                else if ("jpn".equals(lang)) subtitleLangSpinner.setSelection(6);
                else if ("kor".equals(lang)) subtitleLangSpinner.setSelection(7);
                else if ("file".equals(lang)) subtitleLangSpinner.setSelection(8);

                subtitleLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    int lastPosition = subtitleLangSpinner.getSelectedItemPosition();
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Each position becomes a preference code, for example 4 gives "eng";
                        // position 0 falls through to the default and stores the empty code that
                        // means off.
                        if (lastPosition!=position) {
                            String lang = "";
                            switch (position) {
                                case 1: lang = "por";break;
                                case 2: lang = "por2";break;
                                case 3: lang = "spa";break;
                                case 4: lang = "eng";break;
                                case 5: lang = "chi";break;
                                case 6: lang = "jpn";break;
                                case 7: lang = "kor";break;
                                case 8: lang = "file";break;
                                default: break;
                            }
                            // The file entry stores no preference and does not update lastPosition
                            // here. It opens a chooser limited to .srt files, and the dialog
                            // closes only once a file is picked and loaded.
                            if (position==8) {
                                File directory = new File(Environment.getExternalStorageDirectory()+"//DIR//");
                                activity.subtitleChooser = new FileChooser(activity,directory, ".srt");
                                activity.subtitleChooser.addFileSelectListener((new FileChooser.FileSelectListener() {
                                    @Override
                                    public void onFileSelected(File file) {
                                        activity.loadLocalSubtitle(file.toString());
                                        dismiss();
                                    }
                                }));
                                activity.subtitleChooser.show();
                            }
                            else {
                                // The preference is committed before loadSubtitles runs and the
                                // dialog closes right after, so one pick both saves the language
                                // and reloads the subtitles.
                                lastPosition=position;
                                Toast.makeText(activity, activity.getString(R.string.subtitle)+" : "+langNames[position], Toast.LENGTH_SHORT).show();
                                AuthManager.prefsEditor.putString("subtitle_lang", lang);
                                AuthManager.prefsEditor.commit();
                                activity.loadSubtitles();
                                dismiss();
                            }
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // subtitle size spinner
                sizeNames = new String[4];
                sizeNames[0] = activity.getString(R.string.subtitle_size_bigger);
                sizeNames[1] = activity.getString(R.string.subtitle_size_big);
                sizeNames[2] = activity.getString(R.string.subtitle_size_normal);
                sizeNames[3] = activity.getString(R.string.subtitle_size_small);
                subtitleSizeSpinner = (Spinner) findViewById(R.id.option_subtitle_size_spinner);
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, R.layout.spinner_style_dark, sizeNames);
                subtitleSizeSpinner.setAdapter(adapter2);
                // Defaults to normal when nothing is saved; the order of sizeNames, from bigger to
                // small, matches the codes the listener below writes for positions 0 to 3.
                String size = AuthManager.prefs.getString("subtitle_size", "normal");
                if ("bigger".equals(size)) subtitleSizeSpinner.setSelection(0);
                else if ("big".equals(size)) subtitleSizeSpinner.setSelection(1);
                else if ("normal".equals(size)) subtitleSizeSpinner.setSelection(2);
                else if ("small".equals(size)) subtitleSizeSpinner.setSelection(3);

                subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // There is no last-position check here, so every selection callback,
                        // including one for the preselected entry, rewrites and commits the size
                        // and reapplies the style.
                        switch (position) {
                            case 0: AuthManager.prefsEditor.putString("subtitle_size", "bigger");break;
                            case 1: AuthManager.prefsEditor.putString("subtitle_size", "big");break;
                            case 2: AuthManager.prefsEditor.putString("subtitle_size", "normal");break;
                            case 3: AuthManager.prefsEditor.putString("subtitle_size", "small");break;
                            default: break;
                        }
                        AuthManager.prefsEditor.commit();
                        activity.applySubtitleStyle();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // subtitle color spinner
                colorNames = new String[2];
                colorNames[0] = activity.getString(R.string.subtitle_color_yellow);
                colorNames[1] = activity.getString(R.string.subtitle_color_white);
                subtitleColorSpinner = (Spinner) findViewById(R.id.option_subtitle_color_spinner);
                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context, R.layout.spinner_style_dark, colorNames);
                subtitleColorSpinner.setAdapter(adapter3);
                // Defaults to yellow; positions 0 and 1 map to yellow and white in both
                // directions.
                String color = AuthManager.prefs.getString("subtitle_color", "yellow");
                if ("yellow".equals(color)) subtitleColorSpinner.setSelection(0);
                else if ("white".equals(color)) subtitleColorSpinner.setSelection(1);

                subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0: AuthManager.prefsEditor.putString("subtitle_color", "yellow");break;
                            case 1: AuthManager.prefsEditor.putString("subtitle_color", "white");break;
                            default: break;
                        }
                        AuthManager.prefsEditor.commit();
                        activity.applySubtitleStyle();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });
    }

    /**
     * Audio entry shown in the spinner. The label always ends with "(groupIndex,trackIndex)" so tracks
     * with the same language can be told apart.
     */
    class LanguageOption {
        /**
         * Indices handed back to PlayActivity.selectTrack when this entry is picked.
         */
        int groupIndex,trackIndex;
        String label;
        LanguageOption(int groupIndex,int trackIndex,String language) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            // Only "pt", "es" and "en" get a language name; any other code falls back to the
            // generic audio string. For example, "fr" with group 1 and track 0 gives that string
            // followed by " (1,0)". The language must not be null, since equals is called on it.
            if (language.equals("pt")) label = context.getString(R.string.lang_por)+" ("+groupIndex+","+trackIndex+")";
            else if (language.equals("es"))  label = context.getString(R.string.lang_spa)+" ("+groupIndex+","+trackIndex+")";
            else if (language.equals("en"))  label = context.getString(R.string.lang_eng)+" ("+groupIndex+","+trackIndex+")";
            else label = context.getString(R.string.audio)+" ("+groupIndex+","+trackIndex+")";
        }
    }
}
