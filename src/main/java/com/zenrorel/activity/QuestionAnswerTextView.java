package com.zenrorel.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telrovo.zenrorel.R;

/**
 * Answer button to display text and result icon and listen touch event.
 */
public class QuestionAnswerTextView extends FrameLayout {

    ImageView correctView;
    ImageView wrongView;
    Button btn;
    boolean isDragging = false;
    float deltaX;

    float lastX;
    float lastY;

    private IAnswerSelectEventListener mAnswerSelectEventListener;

    public QuestionAnswerTextView(Context context) {
        super(context);
        init();
    }

    public interface IAnswerSelectEventListener {
        void onAnswerSelect(QuestionAnswerTextView questionAnswerTextView);
    }

    public void setAnswerSelectEventListener(IAnswerSelectEventListener answerSelectEventListener) {
        mAnswerSelectEventListener = answerSelectEventListener;
    }

    private void init() {
        inflate(getContext(), R.layout.question_answer_text_view, this);

        correctView = (ImageView) this.findViewById(R.id.correct);
        wrongView = (ImageView) this.findViewById(R.id.wrong);
        btn = (Button) this.findViewById(R.id.btn_answer);

        btn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A disabled view lets the touch fall through, so no drag starts after an answer
                // is shown.
                if (!QuestionAnswerTextView.this.isEnabled()) {
                    return false;
                }

                int action = event.getAction();

                // The isDragging check ignores a second ACTION_DOWN while a drag is still in
                // progress.
                if (action == MotionEvent.ACTION_DOWN && !isDragging) {

                    isDragging = true;

                    // The touch x is relative to the button, so moving the button by (current x -
                    // deltaX) keeps the finger over the same point.
                    deltaX = event.getX();

                    return true;

                } else if (isDragging) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        v.setX(v.getX() + event.getX() - deltaX);
                        return true;
                    } else if (action == MotionEvent.ACTION_UP) {
                        isDragging = false;

                        lastX = event.getX();
                        lastY = event.getY();

                        // The button's position within the frame is compared, so a drag of more
                        // than 100 pixels either way submits the answer.
                        if (Math.abs(v.getX()) > 100) {
                            //Submit questionAnswerTextView.
                            if (mAnswerSelectEventListener != null) {
                                mAnswerSelectEventListener.onAnswerSelect(QuestionAnswerTextView.this);
                            }
                        } else {
                            // A shorter drag does not count as a choice and the button slides
                            // back.
                            resetPositionWithAnimation(v);
                        }

                        return true;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        resetPositionWithAnimation(v);
                        isDragging = false;
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Move back to original position with animation.
     */
    private void resetPositionWithAnimation(View v) {
        // The animation runs from the current x to translationX 0, which assumes the button's
        // layout left is 0 in the frame.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v,
                "translationX", v.getX(), 0);
        anim.setDuration(100);
        anim.start();
    }

    public void setText(String text) {
        btn.setText(text);
    }

    /**
     * Shows the correct or wrong icon fading in over 400 ms and hides the button, keeping its
     * space in the layout.
     */
    public void setAnswerResult(boolean isCorrect) {
        View view = isCorrect ? correctView : wrongView;

        view.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(view,
                "alpha", 0, 1);
        anim.setDuration(400);
        anim.start();

        btn.setVisibility(View.INVISIBLE);
    }

    /**
     * The translation is cleared because a submitted drag leaves the button where it was dropped.
     */
    public void resetAnswerView() {
        correctView.setVisibility(View.GONE);
        wrongView.setVisibility(View.GONE);
        btn.setTranslationX(0);
        btn.setVisibility(View.VISIBLE);
    }
}
