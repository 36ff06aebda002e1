/*
 * Shows a script as HTML text that scrolls itself in timed steps, with a thumb that tracks
 * progress, while the hosting VideoActivity drives it. The run loop smooth-scrolls to height and,
 * while the content end is still below the viewport, moves height 10 px past the current scroll,
 * positions the thumb and reposts itself after duration. When the end is reached it calls
 * VideoActivity.SetNextPara(true). Text comes in through createView, setNewPara,
 * LoadParaToSetContentPosition and restart; several entry points first show a 3-2-1 countdown.
 * Heights are measured in posted runnables, and static flags are shared with VideoActivity and
 * reset in onStop.
 */
package com.gallarel.cleardoc;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallarel.cleardoc.Html.HtmlCompat;

public class TelePrompterFragment extends Fragment {

    private ScrollView scrollView;
    private EditText editText;
    private View mConvertView;
    /**
     * Shows the 3-2-1 countdown.
     */
    public TextView tv_counter;
    private ImageView iv_thumb;
    private RelativeLayout rl_teleprompter;

    private View view;

    /**
     * Every scroll step is posted on this one handler, so removeCallbacks(run) on it stops
     * scrolling.
     */
    private Handler handler = new Handler();
    /**
     * Delay between scroll steps in ms; setScrollSpeed keeps it between 200 and 1200 for speeds 0
     * to 150.
     */
    private long duration = 200;

    /**
     * Full content height in px; it keeps its old value until the posted measurement in
     * calculateHeight runs.
     */
    private double totalHeight = 0;
    /**
     * Height of the track the thumb moves along.
     */
    private double scrollIndicatorHeight = 0;
    /**
     * Y target of the next smooth scroll; 1 means the top.
     */
    private double height = 1;
    /**
     * Ratio of track height to content height, used to turn a scroll offset into a thumb position.
     */
    private double thumbHeight = 0;
    String texts = "";
    /**
     * True while run keeps reposting itself; Set_ScriptContentPosition reads it to stop scrolling
     * first.
     */
    private boolean is_Scrolling = false;
    /**
     * The countdown started last; onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.activity_teleprompter, container, false);

        initView();
        return mConvertView;
    }

    private void initView() {

        scrollView = mConvertView.findViewById(R.id.scrollView);
        editText = mConvertView.findViewById(R.id.et_text);
        tv_counter = mConvertView.findViewById(R.id.tv_counter);
        view = mConvertView.findViewById(R.id.view);
        iv_thumb = mConvertView.findViewById(R.id.iv_thumb);
        rl_teleprompter = mConvertView.findViewById(R.id.rl_teleprompter);

        // Manual scrolling is disabled; the text scrolls on its own
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // When the host is VideoActivity, the fragment hands itself over so the activity can call
        // the methods below.
        if (getActivity() instanceof VideoActivity) {
            ((VideoActivity) getActivity()).getValueFromActivity(TelePrompterFragment.this);

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops scrolling and clears the shared VideoActivity flags, so a reopened teleprompter
        // starts from a clean state.
        handler.removeCallbacks(run);
        VideoActivity.isTelePrompterOpen = false;
        VideoActivity.isScriptContentLoaded = false;
        VideoActivity.isTotalHeightReached = false;
        VideoActivity.isRestart = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A countdown or step still pending would run on a detached fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacks(run);
    }

    public void createView(String data) {
        texts = data;
        editText.setTextSize(VideoActivity.font_size);
        editText.setText(HtmlCompat.fromHtml(getActivity(), texts, 0));
        // Heights are measured after the new text is laid out; until then run would compare
        // against the old totalHeight.
        calculateHeight();
        // A new script starts at the top, not at the previous one's scroll target.
        height = 1;
        scrollView.scrollTo(0, 0);
    }

    private void calculateHeight() {

        // The views report a height only after layout, so both reads are posted rather than done
        // inline.
        editText.post(new Runnable() {
            @Override
            public void run() {
                // The scroll view's single child holds the whole text, so its height is the full
                // scrollable height.
                totalHeight = scrollView.getChildAt(0).getHeight();
                Log.w("THeight", String.valueOf(totalHeight));
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                scrollIndicatorHeight = view.getHeight();
            }
        });


    }

    Runnable run = new Runnable() {
        @Override
        public void run() {
            scroll_Text();
            // Example: scrollY 300, viewport 800, totalHeight 1500 gives 1100 < 1500, so height
            // becomes 310 and another step is posted.
            if (scrollView.getScrollY() + scrollView.getHeight() < totalHeight) {
                // From the top the first step targets 10 px.
                if (scrollView.getScrollY() == 0) {
                    height = 10;
                } else {
                    height = scrollView.getScrollY() + 10;
                }
                // Example: track 400 and content 2000 give a ratio of 0.2, so a height of 310
                // places the thumb at y 62.
                thumbHeight = scrollIndicatorHeight / totalHeight;
                iv_thumb.setY((float) (((float) height) * thumbHeight));
                is_Scrolling = true;
                handler.postDelayed(run, duration);

            } else {
                // The end has been reached, so the loop stops and the next paragraph is requested
                // unless a restart is in progress; a failing cast or call is printed, not thrown.
                is_Scrolling = false;
                handler.removeCallbacks(run);
                try {
                    if (!VideoActivity.isRestart) {
                        ((VideoActivity) getActivity()).SetNextPara(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private void scroll_Text() {
        scrollView.smoothScrollTo(0, (int) height);
    }

    /**
     * Only the pending step is removed; height is kept, so a later play continues from here.
     */
    public void pause() {
        handler.removeCallbacks(run);
    }

    /**
     * With isRestart the 3-2-1 countdown runs first; otherwise the next step runs after duration.
     */
    public void play(boolean isRestart) {
        if (isRestart) {
            final int[] count = {3};
            tv_counter.setVisibility(View.VISIBLE);

            // 4000 ms with 1000 ms ticks: the counter shows 3, 2, 1 as count drops; once count
            // reaches 0 the text is left as it is until onFinish hides it.
            countDownTimer = new CountDownTimer(4000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (!String.valueOf(count[0]).equalsIgnoreCase("0")) {
                        tv_counter.setText(String.valueOf(count[0]));
                    }
                    count[0]--;

                }

                public void onFinish() {
                    tv_counter.setVisibility(View.GONE);
                    // Scrolling resumes only if VideoActivity has not already marked the script as
                    // fully shown.
                    if (!VideoActivity.isTotalHeightReached) {
                        handler.postDelayed(run, duration);
                    }
                }

            }.start();
        } else {
            handler.postDelayed(run, duration);
        }
    }

    /**
     * Reloads the script, puts thumb and scroll back at the top, stops any scrolling and, after a
     * countdown, resets VideoActivity's paragraph state and calls its restart.
     */
    public void restart(String script) {
        editText.setTextSize(VideoActivity.font_size);
        iv_thumb.setY(0);
        this.texts = script;
        try {
            editText.setText(HtmlCompat.fromHtml(getActivity(), texts, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        calculateHeight();
        height = 1;
        handler.removeCallbacks(run);
        // Since height is now 1, this returns the view to the top.
        scroll_Text();
        final int[] count = {3};
        tv_counter.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(4000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (!String.valueOf(count[0]).equalsIgnoreCase("0")) {
                    tv_counter.setText(String.valueOf(count[0]));
                }
                count[0]--;
            }

            public void onFinish() {
                tv_counter.setVisibility(View.GONE);

                VideoActivity.isRestart = false;
                VideoActivity.isTotalHeightReached = false;
                VideoActivity.check_Len = 0;
                VideoActivity.paragraphArrayIndex = 0;
                ((VideoActivity) getActivity()).restart();


            }

        }.start();


    }

    public void setScrollSpeed(String position) {
        // Higher positions scroll faster: "150" gives 0 and 200 ms, "75" gives 0.5 and 700 ms, "0"
        // gives 1 and 1200 ms.
        double duration_value = (150 - Double.parseDouble(position)) / 150;
        duration = Math.round(200 + 1000 * duration_value);
        Log.e("DURATION", "" + duration);
    }

    /**
     * Appends the new markup to the accumulated text, renders it all again and resumes stepping
     * from the current height.
     */
    public void setNewPara(String data) {
        editText.setTextSize(VideoActivity.font_size);
        texts += data;
        editText.setText(HtmlCompat.fromHtml(getActivity(), texts, 0));
        calculateHeight();
        handler.postDelayed(run, duration);
    }

    /**
     * ContentPosition is a character offset into the shown text; after the countdown the view
     * jumps to that offset's line, or VideoActivity is asked via SetNextPara(false) when the text
     * is shorter than the offset.
     */
    public void Set_ScriptContentPosition(String ContentPosition) {
        if (is_Scrolling) {
            is_Scrolling = false;
            handler.removeCallbacks(run);
        }
        final int[] count = {3};
        tv_counter.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(4000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (!String.valueOf(count[0]).equalsIgnoreCase("0")) {
                    tv_counter.setText(String.valueOf(count[0]));
                }
                count[0]--;


            }

            public void onFinish() {
                tv_counter.setVisibility(View.GONE);

                if (editText.getText().toString().length() >= Integer.parseInt(ContentPosition)) {

                    double ThumbY=(editText.getLayout().getLineForOffset(Integer.parseInt(ContentPosition))) * (totalHeight / editText.getLineCount());
                    iv_thumb.setY((float) (editText.getLayout().getLineForOffset(Integer.parseInt(ContentPosition)) * (scrollIndicatorHeight / editText.getLineCount())));
                    // The next step scrolls on from here, not back to the old target.
                    height = ThumbY;
                    scrollView.smoothScrollTo(0, (int) ThumbY);
                    System.out.println("pos-" + ContentPosition);
                    // Focus and selection mark the offset on screen before scrolling resumes from
                    // the new height.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editText.setActivated(true);
                            editText.setPressed(true);
                            editText.requestFocus();
                            editText.setSelection(Integer.parseInt(ContentPosition));
                            handler.postDelayed(run, duration);

                        }
                    });


                } else {
                    ((VideoActivity) getActivity()).SetNextPara(false);
                }

            }

        }.start();


    }


    /**
     * Appends and recalculates heights without starting the scroll.
     */
    public void LoadParaToSetContentPosition(String data) {

        texts += data;
        editText.setText(HtmlCompat.fromHtml(getActivity(), texts, 0));
        calculateHeight();
    }

    /**
     * "-1" sets a white background; "#000000" only turns the text white; any other value clears
     * the text background and colors the layout. parseColor throws on strings it cannot read.
     */
    public void changeTeleprompter_Bg(String color) {
        System.out.println("### value  : " + color);
        if (color.equalsIgnoreCase("-1")) {
            System.out.println("### value  : -1 " + color);
            rl_teleprompter.setBackgroundColor(getActivity().getResources().getColor(R.color.colorWhite));
        } else {
            System.out.println("### value in else : " + color);
            if (color.equalsIgnoreCase("#000000")) {
                editText.setTextColor(Color.parseColor("#ffffff"));
            } else {
                editText.setBackgroundColor(Color.TRANSPARENT);
                rl_teleprompter.setBackgroundColor(Color.parseColor(color));
            }
        }

    }

    /**
     * "-1" in either argument selects the alphablack resource; checkedColor sets the text color
     * and prevColor the text background.
     */
    public void changeTeleprompterTextColor(String checkedColor, String prevColor) {
        if (checkedColor.equalsIgnoreCase("-1")) {
            editText.setTextColor(getActivity().getResources().getColor(R.color.alphablack));
        } else {
            editText.setTextColor(Color.parseColor(checkedColor));
        }
        if (prevColor.equalsIgnoreCase("-1")) {
            editText.setBackgroundColor(getActivity().getResources().getColor(R.color.alphablack));
        } else {
            editText.setBackgroundColor(Color.parseColor(prevColor));
        }
    }
}
