package ru.belnotra.cardsdk.android.widget;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

/** Переворот карты */
public final class RotateCardUiTask implements Runnable
{
    private Card card;
    private ImageView cardView;
    private GameManager.AnimateAction drawCompletedAction;

    public RotateCardUiTask(Card card, GameManager.AnimateAction drawCompletedAction)
    {
        this.card = card;
        this.drawCompletedAction = drawCompletedAction;
    }

    @Override
    public void run()
    {
        cardView = (ImageView)card.getTag();
        
        // With no view there is nothing to animate, so completion runs at once.
        if (cardView == null)
        {
            drawCompletedAction.run();
        }
        else if (drawCompletedAction.getAnimate() == 0)
        {
            resetCardView();
            drawCompletedAction.run();
        }
        else
        {
            // The flip has two halves: 0 to 90 degrees, then an image swap, then -90 to 0. Each
            // half lasts getAnimate() ms, so 300 gives a 600 ms flip.
            applyRotation(0, 90);
        }
    }
    
    /** Сброс параметров анимированной карты */
    private void resetCardView()
    {
    	// A card with FLAG_FACE shows its face image and is clickable and focusable. Otherwise
    	// it shows its back image and is neither.
    	boolean isFace = card.isAttr(Card.FLAG_FACE);
        int id = isFace ? card.getImgFaceResId() : card.getImgBackResId();
        cardView.setImageResource(id);
        cardView.setFocusable(isFace);
        cardView.setFocusableInTouchMode(false);
        cardView.setClickable(isFace);
    }
    
    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param start the start angle at which the rotation must begin
     * @param end the end angle of the rotation
     */
    private void applyRotation(float start, float end)
    {
        // Find the center of the container
        final float centerX = cardView.getWidth() / 2.0f;
        final float centerY = cardView.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        
        Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 1.0f, true);
        
        rotation.setDuration(drawCompletedAction.getAnimate());
        // Fill-after holds the card edge-on at 90 degrees until the second half begins, so the old
        // image does not reappear.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView());
        
        cardView.startAnimation(rotation);
    }
    
    /**
     * This class listens for the end of the first half of the animation.
     * It then posts a new action that effectively swaps the views when the container
     * is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener
    {
        @Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// The image is swapped while the card is edge-on and so not visible.
			resetCardView();
			
	        // Post the swap views action
	        cardView.post(new SwapViews());
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
    }
    
    /**
     * This class is responsible for swapping the views and start the second
     * half of the animation.
     */
    private final class SwapViews implements Runnable
    {
        @Override
		public void run()
        {
        	float centerX = cardView.getWidth() / 2.0f;
            float centerY = cardView.getHeight() / 2.0f;

            Rotate3dAnimation rotation;

        	// The second half starts at -90 degrees, so the new image turns in from the edge where
        	// the old one left.
        	rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 1.0f, false);
        	
            rotation.setDuration(drawCompletedAction.getAnimate());
            
            rotation.setFillAfter(true);
            
            rotation.setInterpolator(new DecelerateInterpolator());
            
            rotation.setAnimationListener(new SwapViewsAnimationListener());
            
            cardView.startAnimation(rotation);
        }
    }
    
    /**
     * This class listens for the end of the second half of the animation.
     * It then clears the animation and runs the completion action.
     */
    private final class SwapViewsAnimationListener implements Animation.AnimationListener
    {
        @Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Completion runs only after both halves. Clearing the animation releases the
			// fill-after transform.
			cardView.setAnimation(null);
			drawCompletedAction.run();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
    }
}
