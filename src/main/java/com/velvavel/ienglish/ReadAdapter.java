/*
 * Shows one chapter of a book as rows of text in a RecyclerView, one row per database row. Each
 * bind compares the row with the reading position from getForeignTextPos: rows before it are drawn
 * in the normal color, rows after it in the over color, and the row at it is rebuilt from the
 * activity's sentence list with the current sentence highlighted. The same adapter serves the
 * foreign or the native side, chosen by isForeign, and passes touches on row text to one listener
 * that can be set at any time.
 */
package com.velvavel.ienglish;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ReadAdapter extends RecyclerView.Adapter {
    ReadActivity activity;
    String tableName;
    boolean isForeign = false;
    WordIndex source;
    long chapId;
    float textSize;

    private LayoutInflater inflater;

    public ReadAdapter(ReadActivity context, boolean isForeign, WordIndex source, long chapId, String tableName, float textSize) {
        super();
        this.activity = context;
        this.isForeign = isForeign;
        inflater = LayoutInflater.from(activity);
        this.tableName = tableName;
        this.source = source;
        this.chapId = chapId;
        this.textSize = textSize;
    }

    @Override
    public int getItemCount() {
        // The count is asked from the database on every call, so a change of tableName through
        // setTableName changes the row count too.
        return source.countChapterRows(tableName, chapId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindText((ReadHolder) viewHolder, position);
    }

    /**
     * Read by every holder at touch time, so a listener set after holders exist still receives
     * their touches.
     */
    View.OnTouchListener touchListener;

    public class ReadHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        TextView textView;

        ReadHolder(View view){
            super(view);
            textView = (TextView) view.findViewById(R.id.readTextView);
            textView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no listener the touch is not consumed.
            return (touchListener != null ? touchListener.onTouch(v, event) : false);
        }
    }

    void setOnTouchListener(View.OnTouchListener onTouchListener){
        touchListener = onTouchListener;
    }

    public void bindText(ReadHolder holder, final int position) {
        String clNormal, clNow, clOver;
        boolean isDayMode = PreferenceManager.getDefaultSharedPreferences(activity).getString("interfaceMode", "DAY").equals("DAY");
        if (!isDayMode) {
            clNormal = activity.getString(R.string.black_text_color);
            clNow = activity.getString(R.string.white_text_color);
            clOver = activity.getString(R.string.gray_text_color);
        }
        else {
            clNormal = activity.getString(R.string.gray_text_color);
            clNow = activity.getString(R.string.blue_text_color);
            clOver = activity.getString(R.string.black_text_color);
        }

        String prev = "", now = "", next = "";
        ReadActivity.ReadLines list;

        if (isForeign)
            list = activity.foreignSentences;
        else
            list = activity.nativeSentences;

        // Rows are numbered from 1 on the database side, hence position + 1 in every comparison
        // and lookup.
        int textPos = source.getForeignTextPos(activity.textId);
        // Without a sentence list every row goes to next, in the over color. Example: textPos 3
        // makes positions 0 and 1 prev, position 2 the split row and positions from 3 on next.
        if (list == null || position + 1 > textPos)
            next = source.getTextAt(tableName, chapId, position + 1);
        else if (position + 1 < textPos){
            prev = "" + source.getTextAt(tableName, chapId, position + 1);
        }
        else if(position + 1 == textPos){
            // Example: words "a b c" with sentenceIndex 1 give prev "a ", now "b" and next "c ".
            // Each word before and after the current one carries a trailing space.
            for (int i = 0; i < activity.sentenceIndex; i++)
                prev += list.getSentence(i) + " ";
            now = list.getSentence(activity.sentenceIndex);
            for (int i = activity.sentenceIndex + 1; i < list.size(); i++)
                next += list.getSentence(i) + " ";
        }

        prev = ReadActivity.colorize(prev, clNormal);
        now = ReadActivity.colorize(now, clNow);
        next = ReadActivity.colorize(next, clOver);

        // The replace works once over non-overlapping pairs, so three spaces in a row become two.
        String resultTxt = prev + " " + now + " " + next;
        resultTxt = resultTxt.replace("  ", " ");
		
		// Remove marker characters
        resultTxt = resultTxt.replace("\u00A4", "");
		
        // The joined string is parsed as HTML, so any tags in it are rendered rather than shown as
        // text.
        final Spanned spannedText = Html.fromHtml(resultTxt);
        holder.textView.setText(spannedText);
        // setTextSize with one argument takes scaled pixels.
        holder.textView.setTextSize(textSize);
    }

    public void setTableName(String tableName) {
        // Only stores the name; rows already on screen keep their text until they are bound again.
        this.tableName = tableName;
    }

    public ReadAdapter.ReadHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.read_item, viewGroup, false);
        return new ReadAdapter.ReadHolder(view);
    }
}
