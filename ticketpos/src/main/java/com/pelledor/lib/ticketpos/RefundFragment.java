/*
 * Runs a refund screen where an operator keys an eight-digit ticket number on a row of on-screen
 * digit buttons, picks today or a date chosen on year, month and day spinners, and confirms.
 * onCreateView finds the views, then creatbtn builds the keypad and confirm button, and Calendar
 * fills the spinners. On confirm, a six-digit yyMMdd prefix is joined to the typed number to make
 * a fourteen-digit id, and ckid checks its check digit. A valid id goes to the HTTP helper when
 * the app reports a connection, or to the host activity's callback when it does not. The radio
 * group listener keeps daytext in step with the chosen date mode, and the confirm handler reads
 * it.
 */
package com.pelledor.lib.ticketpos;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RefundFragment extends Fragment {
    GlobalVariable globalVariable;
    EditText ticketnumber;
    /**
     * Ten keypad buttons: index j shows digit j+1 for j from 0 to 8, and index 9 shows 0, so the
     * row reads 1 to 9 then 0.
     */
    Button[] number = new Button[10];
    RelativeLayout rl;
    /**
     * Density-scaled side length passed to each button's LayoutParams constructor; the fixed width
     * and height set right after it replace it.
     */
    int size;
    Button ok, del;
    /**
     * Copy of the field text taken when confirm is pressed; it is cleared again in onResume and
     * after an online query.
     */
    String ticketno = "";
    /**
     * Date mode read by the confirm handler: 1 prefixes today's date, 2 prefixes the spinner date,
     * and any other value takes the refund-failed branch when online.
     */
    int daytext = 0;
    /**
     * Host activity cast in onCreateView; it receives the offline query and the refund-failed
     * message.
     */
    CallBackValue callBackValue;
    RadioGroup radioGroup;
    Context context;
    private Spinner spYear, spMonth, spDay;
    private ArrayList<String> dataYear = new ArrayList<>();
    private ArrayList<String> dataMonth = new ArrayList<>();
    private ArrayList<String> dataDay = new ArrayList<>();
    private ArrayAdapter<String> adapterSpYear;
    private ArrayAdapter<String> adapterSpMonth;
    private ArrayAdapter<String> adapterSpDay;
    SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");
    /**
     * yyMMdd gives the six-digit prefix that, with the eight typed digits, forms the
     * fourteen-character id that ckid expects.
     */
    SimpleDateFormat sdFormatticket = new SimpleDateFormat("yyMMdd");
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public RefundFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.refund, container, false);
        httpthread = new httpthread(getContext());
        // Application object used for logging, exception logging and the connection check; it must
        // be set before the radio group check below, because that listener logs through it.
        globalVariable = (GlobalVariable) getContext().getApplicationContext();
        globalVariable.writelog("RefundFragment onCreateView");
        rl = root.findViewById(R.id.refundlayout);
        size = (int) (getResources().getDisplayMetrics().density * 160);
        spYear = root.findViewById(R.id.sp_year);
        spMonth = root.findViewById(R.id.sp_month);
        spDay = root.findViewById(R.id.sp_day);
        ticketnumber = root.findViewById(R.id.ticketno);
        context = getContext();
        // Suppress the text selection action menu on the ticket number field
        ticketnumber.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        radioGroup = root.findViewById(R.id.group);
        // The listener is attached before check, so checking the today button runs it; daytext is
        // then also set to 1 directly.
        radioGroup.setOnCheckedChangeListener(radGrpDayOnCheckedChange);
        radioGroup.check(R.id.cktoday);
        daytext = 1;
        // Keep the soft keyboard hidden; input comes from the on-screen number buttons
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(ticketnumber, false);
        } catch (Exception e) {
            globalVariable.writeexception(e);
        }
        // Both calls use rl and the spinner views, so they must come after those are looked up
        // above.
        creatbtn();
        Calendar();
        // The host context must implement CallBackValue or this cast throws ClassCastException;
        // the value is used only when confirm is pressed.
        callBackValue = (CallBackValue) getContext();
        return root;
    }

    /**
     * Fills the three spinners. Years run from five before to four after the current year, so
     * index 5 is the current year. Clearing the lists first keeps a repeated call from appending
     * duplicates.
     */
    public void Calendar() {
        Calendar cal = Calendar.getInstance();
        dataYear.clear();
        dataDay.clear();
        dataMonth.clear();
        for (int i = 0; i < 10; i++)
            dataYear.add(cal.get(Calendar.YEAR) - 5 + i + "");

        adapterSpYear = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, dataYear);
        adapterSpYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(adapterSpYear);
        spYear.setSelection(5);

        for (int i = 1; i <= 12; i++)
            dataMonth.add("" + (i < 10 ? "0" + i : i));

        adapterSpMonth = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, dataMonth);
        adapterSpMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonth.setAdapter(adapterSpMonth);
        // Calendar.MONTH is zero-based, which matches the list index of the two-digit month
        // strings 01 to 12.
        spMonth.setSelection(cal.get(Calendar.MONTH));

        // dataDay starts empty here; it is filled only by the month listener, which the spinner
        // calls when it reports a selected month.
        adapterSpDay = new
                ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, dataDay);
        adapterSpDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDay.setAdapter(adapterSpDay);
        spMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                dataDay.clear();
                Calendar cal = Calendar.getInstance();//java.util.Calendar
                // From day 1, so that a shorter month does not roll into the next one.
                int today = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // The year comes from the year spinner's current text, so the day count accounts
                // for leap years in February.
                cal.set(Calendar.YEAR, Integer.valueOf(spYear.getSelectedItem().toString()));
                cal.set(Calendar.MONTH, i);
                int dayofm = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Example: with today being day 31 and a 30-day month chosen, dayofm is 30 and the
                // selection below is min(31, 30) - 1 = 29, the entry 30.
                for (int j = 1; j <= dayofm; j++)
                    dataDay.add("" + (j < 10 ? "0" + j : j));

                // The adapter holds this same list object, which was changed in place, so it has
                // to be told to redraw.
                adapterSpDay.notifyDataSetChanged();
                // Preselects today's day-of-month number within the chosen month, or its last day.
                spDay.setSelection(Math.min(today, dayofm) - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any partly typed number each time the fragment comes back to the foreground.
        ticketno = "";
        ticketnumber.setText("");
    }

    /**
     * Adds the digit row, a delete button and the confirm button to rl at fixed margins in raw
     * pixels. Each button gets the shared touch listener for press shading.
     */
    public void creatbtn() {
        for (int j = 0; j < 10; j++) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 450;
            // Each digit button sits 86 pixels right of the previous one, from 110 for index 0 to
            // 884 for index 9.
            lp.leftMargin = 110 + 86 * j;
            lp.width = 88;
            lp.height = 92;
            number[j] = new Button(getContext());
            number[j].setBackground(getResources().getDrawable(R.drawable.number));
            number[j].setLayoutParams(lp);
            number[j].setTextSize(48);
            number[j].setTextColor(Color.parseColor("#FFFFFF"));
            if (j == 9) {
                number[j].setText("0");
            } else {
                number[j].setText(String.valueOf(j + 1));
            }
            rl.addView(number[j]);
            setButtonStateChangeListener(number[j]);

            number[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The digit is inserted at the cursor rather than appended, so a cursor
                        // moved by touch puts the digit there.
                        int index = ticketnumber.getSelectionStart();
                        Editable editable = ticketnumber.getText();
                        editable.insert(index, ((Button) v).getText());
                        ticketnumber.setFocusable(true);
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });
        }
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(size, size);
        lp1.topMargin = 450;
        lp1.leftMargin = 970;
        lp1.width = 88;
        lp1.height = 92;
        del = new Button(getContext());
        del.setBackground(getResources().getDrawable(R.drawable.del));
        del.setLayoutParams(lp1);
        rl.addView(del);
        setButtonStateChangeListener(del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes the character just left of the cursor, and only when the field holds
                    // text.
                    if (ticketnumber.length() > 0) {
                        int index = ticketnumber.getSelectionStart();
                        Editable editable = ticketnumber.getText();
                        editable.delete(index - 1, index);
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();

                }
            }
        });
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(size, size);
        lp2.topMargin = 360;
        lp2.leftMargin = 885;
        lp2.width = 174;
        lp2.height = 68;
        ok = new Button(getContext());
        ok.setBackground(getResources().getDrawable(R.drawable.ok));
        ok.setLayoutParams(lp2);
        ok.setTextSize(35);
        ok.setTextColor(Color.parseColor("#FFFFFF"));
        ok.setText("確認");
        rl.addView(ok);
        setButtonStateChangeListener(ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalVariable.writelog("按退票確認 " + ticketnumber.getText().toString());
                try {
                    ticketno = ticketnumber.getText().toString();
                    String ticket_id = "";
                    Date date = new Date();

                    // Checks run in order: empty input, then a length other than eight. Only
                    // exactly eight characters reach the id building below.
                    if (ticketno.equals("")) {
                        globalVariable.writelog("請輸入票號");
                        AlertDialog.Builder printbuilder = new AlertDialog.Builder(getContext());
                        printbuilder.setTitle("錯誤").setMessage("請輸入票號").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                        printbuilder.setCancelable(false);
                        printbuilder.create().show();
                    } else if (ticketno.length() != 8) {
                        globalVariable.writelog("格式錯誤");
                        AlertDialog.Builder printbuilder = new AlertDialog.Builder(getContext());
                        printbuilder.setTitle("錯誤").setMessage("格式錯誤 請重新輸入").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                        printbuilder.setCancelable(false);
                        printbuilder.create().show();
                    } else {
                        // Online, the id is checked and passed to the HTTP helper; a failed check
                        // shows the format error dialog. In both date modes the field is cleared
                        // afterwards.
                        if (globalVariable.isConnect()) {
                            if (daytext == 1) {
                                // Six digits of today's date plus eight typed digits give the
                                // fourteen-digit id that ckid reads by index.
                                ticket_id = sdFormatticket.format(date) + ticketno;
                                if (ckid(ticket_id)) {
                                    httpthread.ticketquery(ticket_id);
                                } else {
                                    globalVariable.writelog("格式錯誤");
                                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(getContext());
                                    printbuilder.setTitle("錯誤").setMessage("格式錯誤 請重新輸入").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                        }
                                    });
                                    printbuilder.setCancelable(false);
                                    printbuilder.create().show();
                                }
                                ticketno = "";
                                ticketnumber.setText(ticketno);
                            } else if (daytext == 2) {
                                // substring(2, 4) keeps the last two digits of the four-digit
                                // year, so the spinner date gives the same six-digit yyMMdd prefix
                                // as the today path.
                                ticket_id = spYear.getSelectedItem().toString().substring(2, 4) + spMonth.getSelectedItem().toString() + spDay.getSelectedItem().toString() + ticketno;
                                if (ckid(ticket_id)) {
                                    httpthread.ticketquery(ticket_id);
                                } else {
                                    globalVariable.writelog("格式錯誤");
                                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(getContext());
                                    printbuilder.setTitle("錯誤").setMessage("格式錯誤 請重新輸入").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                        }
                                    });
                                    printbuilder.setCancelable(false);
                                    printbuilder.create().show();
                                }
                                ticketno = "";
                                ticketnumber.setText(ticketno);
                            } else {
                                globalVariable.writelog("退票失敗");
                                callBackValue.SendMessageValue("退票失敗");
                            }
                        } else {
                            // Offline, the same id is built, and only an id that passes ckid goes
                            // to the host, with null as the second argument; the field is not
                            // cleared on this path.
                            if (daytext == 1) {
                                ticket_id = sdFormatticket.format(date) + ticketno;

                            } else if (daytext == 2) {
                                ticket_id = spYear.getSelectedItem().toString().substring(2, 4) +
                                        spMonth.getSelectedItem().toString() +
                                        spDay.getSelectedItem().toString() +
                                        ticketno;
                            }
                            if (ckid(ticket_id))
                                callBackValue.querymesg(ticket_id, null);
                        }
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Color matrix rows for R, G, B and A; the fifth column is an offset, so -50 darkens each
     * color channel and leaves alpha alone.
     */
    private final static float[] BUTTON_PRESSED = new float[]{
            1.0f, 0, 0, 0, -50,
            0, 1.0f, 0, 0, -50,
            0, 0, 1.0f, 0, -50,
            0, 0, 0, 1.0f, 0};
    /**
     * Identity matrix, which restores the drawable's original colors.
     */
    private final static float[] BUTTON_RELEASED = new float[]{
            1.0f, 0, 0, 0, 0,
            0, 1.0f, 0, 0, 0,
            0, 0, 1.0f, 0, 0,
            0, 0, 0, 1.0f, 0};
    /**
     * One static listener shared by every button. It returns false, so the touch is not consumed
     * and the click listener still fires.
     */
    private final static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                change(v, BUTTON_PRESSED);
            else if (event.getAction() == MotionEvent.ACTION_UP)
                change(v, BUTTON_RELEASED);
            return false;
        }

        private void change(View v, float[] colorMatrix) {
            // The filter is set on the existing background drawable, and that drawable is then set
            // back as the background.
            v.getBackground().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            v.setBackgroundDrawable(v.getBackground());
        }
    };

    /**
     * Public and static, so it needs no fragment instance.
     */
    public static void setButtonStateChangeListener(View v) {
        v.setOnTouchListener(touchListener);
    }

    // Check digit validation: the first 13 digits are weighted 2,1,2,1,... (products above 9
    // reduced by 9) and the sum plus the 14th digit must be a multiple of 10.
    public boolean ckid(String id) {

        int[] weight = {2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
        // The loop reads elements 0 through 13 of this array (one digit each), so the id must
        // have at least 14 characters. A non-digit element makes parseInt throw, and the ok
        // handler's catch only logs it.
        String s[] = id.split("");
        // Running weighted sum of the first 13 digits.
        int temp = 0;
        Log.d("RefundCheck", id + ";" + s.length);
        for (int i = 0; i < 13; i++) {
            Log.d("RefundCheck", "s " + s[i]);
            // Example: digit 7 at an even index has weight 2, giving 14, which is above 9 and adds
            // 5; digit 4 there adds 8; a digit at an odd index adds itself.
            if (Integer.parseInt(s[i]) * weight[i] > 9)
                temp = temp + Integer.parseInt(s[i]) * weight[i] - 9;
            else
                temp = temp + Integer.parseInt(s[i]) * weight[i];
        }
        // The element at index 13 is the check digit. It is compared, not weighted.
        if ((temp + Integer.parseInt(s[13])) % 10 == 0) {
            // Example: if the first 13 digits sum to 43 after weighting, only a check digit of 7
            // makes 50 and returns true.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Created in onCreateView with the fragment's context; its ticketquery receives each id that
     * passes ckid while the app reports a connection.
     */
    httpthread httpthread;
    /**
     * Maps the two radio buttons to daytext; any other checked id leaves daytext unchanged.
     */
    private RadioGroup.OnCheckedChangeListener radGrpDayOnCheckedChange =
            new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.cknottoday) {
                        globalVariable.writelog("非當日票");
                        daytext = 2;
                    } else if (checkedId == R.id.cktoday) {
                        globalVariable.writelog("當日票");
                        daytext = 1;
                    }
                }
            };
}
