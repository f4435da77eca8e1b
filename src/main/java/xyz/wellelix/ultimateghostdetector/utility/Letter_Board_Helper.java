/*
 * Runs a row-then-column scanning letter board. A Handler tick every rate ms lights one row of the
 * letters grid. After a first select() it lights one cell of that row at a time instead, and a
 * second select() appends the lit cell's text, a space, YES or NO to output, or removes its last
 * character. Row 5 together with the first four cells of row 6 is scanned as one ten-cell line.
 * start() and stop() move stage between -1 (idle) and 1 (scanning), and clear() stops and resets
 * the text to ">".
 */
package xyz.wellelix.ultimateghostdetector.utility;

import android.os.Handler;
import android.widget.TextView;

import xyz.wellelix.ultimateghostdetector.R;

public class Letter_Board_Helper {

    private TextView[][] letters;
    private TextView output;
    private String output_text = ">";
    /**
     * Handler() binds to the looper of the thread that creates this helper, so ticks and view
     * changes run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * -1 means idle and 1 means scanning; the checks on it make repeated start() or stop() calls
     * do nothing.
     */
    private int stage = -1;
    private int row_id, column_id;
    /**
     * Cells per ordinary row; the combined line of rows 5 and 6 has column_width + 4 = 10 cells.
     */
    private int column_width = 6;
    /**
     * Ticks spent scanning columns of the current row; reset on every row-mode tick.
     */
    private int col_cnt = 0;
    private int rate = 300;

    /**
     * True while whole rows are scanned, false while single cells of row_id are scanned.
     */
    private boolean row = true;

    public Letter_Board_Helper(TextView[][] letters, TextView output) {
        this.letters = letters;
        this.output = output;
    }

    public void clear() {
        this.stop();
        output_text = ">";
        this.output.setText(output_text);
    }

    public void start() {
        if (stage == -1) {
            stage = 1;
            // Starting on the last line means the first tick dims it and wraps to row 0.
            row_id = 5;
            column_id = 0;
            row = true;
            mHandler.post(letters_runnable);
        }
    }

    public void select() {
        if (stage == 1) {
            // The first press switches to column mode and only resets column_id below; the second
            // press returns to row mode and picks a cell.
            row = !row;
            if (row) {
                int actual_id;
                // column_id advances right after a cell is lit, so the lit cell is one behind it.
                // At 0 it wraps to the last cell: 9 on the combined line, 5 on other rows.
                actual_id = column_id - 1;
                if (row_id == 5) {
                    if (column_id - 1 < 0)
                        actual_id = column_width + 3;
                }
                else {
                    if (column_id - 1 < 0)
                        actual_id = column_width - 1;
                }
                // In row 4, cells 2 to 5 are commands: 2 adds a space, 3 deletes, 4 adds YES and 5
                // adds NO.
                if (row_id == 4 && actual_id == 2) {
                    output_text = output_text + " ";
                }
                else if (row_id == 4 && actual_id == 4) {
                    output_text = output_text + " YES ";
                }
                else if (row_id == 4 && actual_id == 5) {
                    output_text = output_text + " NO ";
                }
                else if (row_id == 4 && actual_id == 3) {
                    // The regex ">" matches only the bare prompt, so deleting never removes it.
                    if (!output_text.matches(">"))
                        output_text = output_text.substring(0,output_text.length() - 1);
                }
                else {
                    // Cells 6 to 9 of the combined line are in row 6, at index actual_id - 6.
                    if (actual_id > 5) {
                        output_text = output_text + letters[row_id + 1][actual_id - 6].getText().toString();
                    }
                    else {
                        output_text = output_text + letters[row_id][actual_id].getText().toString();
                    }
                }
                output.setText(output_text);
            }
            // The next column scan starts from cell 0.
            column_id = 0;
        }
    }

    /* Letters */
    private final Runnable letters_runnable = new Runnable() {
        public void run() {
            if (stage == 1) {
                // Row mode dims the current row, advances row_id with wrap from 5 back to 0, and
                // lights the new row.
                if (row == true) {
                    if (row_id == 5) {
                        for (int i = 0; i < column_width; i++) {
                            letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green);
                        }
                        for (int i = 0; i < column_width - 2; i++) {
                            letters[row_id + 1][i].setBackgroundResource(R.drawable.rectangle_green);
                        }
                    }
                    else {
                        for (int i = 0; i < column_width; i++) {
                            letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green);
                        }
                    }
                    row_id++;
                    if (row_id == 6)
                        row_id = 0;
                    if (row_id == 5) {
                        for (int i = 0; i < column_width; i++) {
                            letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green_light);
                        }
                        for (int i = 0; i < column_width - 2; i++) {
                            letters[row_id + 1][i].setBackgroundResource(R.drawable.rectangle_green_light);
                        }
                    }
                    else {
                        for (int i = 0; i < column_width; i++) {
                            letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green_light);
                        }
                    }
                    col_cnt = 0;
                }
                else {
                    // With no selection, column mode falls back to row mode on tick 21 of the
                    // combined line (two passes of 10 cells) or tick 19 of other rows (three
                    // passes of 6).
                    col_cnt++;
                    if (row_id == 5) {
                        if (col_cnt == 21) {
                            row = true;
                            column_id = 0;
                        }
                        else {
                            // All ten cells are dimmed, then only the cell at column_id is lit.
                            for (int i = 0; i < column_width + 4; i++) {
                                if (i < 6)
                                    letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green);
                                else
                                    letters[row_id + 1][i - 6].setBackgroundResource(R.drawable.rectangle_green);
                            }

                            if (column_id < 6)
                                letters[row_id][column_id].setBackgroundResource(R.drawable.rectangle_green_light);
                            else
                                letters[row_id + 1][column_id - 6].setBackgroundResource(R.drawable.rectangle_green_light);
                            column_id++;
                            if (column_id == column_width + 4)
                                column_id = 0;
                        }

                    }
                    else {
                        if (col_cnt == 19) {
                            row = true;
                            column_id = 0;
                        }
                        else {
                            // Same pattern for an ordinary row: dim all six, light one, advance
                            // with wrap.
                            for (int i = 0; i < column_width; i++) {
                                letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green);
                            }
                            letters[row_id][column_id].setBackgroundResource(R.drawable.rectangle_green_light);
                            column_id++;
                            if (column_id == column_width)
                                column_id = 0;
                        }
                    }
                }
                // Reschedules itself every rate ms until stop() removes the pending tick.
                mHandler.postDelayed(letters_runnable, rate);
            }
        }
    };

    public void stop() {
        if (stage == 1) {
            stage = -1;
            mHandler.removeCallbacks(letters_runnable);
            // Dims the current row, and row 6's four cells when on the combined line, so nothing
            // stays lit; any cell lit in column mode lies in these rows.
            for (int i = 0; i < column_width; i++) {
                letters[row_id][i].setBackgroundResource(R.drawable.rectangle_green);
            }
            if (row_id == 5) {
                for (int i = 0; i < column_width - 2; i++) {
                    letters[row_id + 1][i].setBackgroundResource(R.drawable.rectangle_green);
                }
            }
        }
    }

    /**
     * The new delay takes effect from the next scheduled tick; a tick already pending keeps its
     * old delay.
     */
    public void update(int rate) {
        this.rate = rate;
    }

}
