/*
 * Drags cards across the game screen by touch. On DOWN it builds a floating copy of the touched
 * card, or of the card plus its sub-cards in a new container, hides the originals and places the
 * copy over them in the main view. MOVE shifts the copy's margins by the finger's delta. UP either
 * reports a double tap or tries to drop the cards on an overlapping last card through the
 * controller, then restores hidden views and removes the copy. srcView, movedView, actionDown and
 * invisibleView carry the gesture's state between calls, and a touch on another view mid-gesture
 * cancels it.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;

/** Обработчик нажатия на карту */
public final class CardTouchListener implements View.OnTouchListener, LockedOnAction
{
    private static final String TAG = "CardTouchListener";
	
	/**
	 * Set as the floating copy's tag in place of a Card, while card views carry Card tags that the
	 * code casts.
	 */
	public static final String TAG_MOVEDVIEW = "movedView";
	
	private ViewGroup mainView;
	
	/** Перемещаемый View */
	private View movedView;
	
	/** Смещение LayoutParams  перемещённого View */
	private ViewGroup.MarginLayoutParams movedViewLP;
	
	/** Контекст приложения */
	private Context context;
	
	/** Исходный View */
	private ImageView srcView;
	
	/** Действие нажатие */
	private boolean actionDown = false;
	
	/** Список исчезнувших карт */
	private Vector<ImageView> invisibleView = new Vector<ImageView>();
	
	/** Контроллер игрового экрана */
	private GameScreenController gameScreenController;
	
	/** Предыдущая точка X */
	private float mLastTouchX;
	
	/** Предыдущая точка Y */
	private float mLastTouchY;
	
	/** Первое нажатие на экран */
	private boolean firstTouch = false;
	
	/** Двойной клик */
	private boolean doubleClick = false;
	
	/**
	 * Time of the latest DOWN; an UP less than 600 ms after it can arm a double tap.
	 */
	private long firstTouchTimestamp = 0;
	
	/**
	 * Time of the UP that armed the double tap; the next UP must come within 1200 ms of it.
	 */
	private long secondTouchTimestamp = 0;
	
	/** Карта первого нажатия */
	private View firstTouchView;
	
	/**
	 * Scratch rectangle for getGlobalVisibleRect; only the offset point written alongside it is
	 * read.
	 */
	private Rect blankRect = new Rect();
	
	private GameScreen gameScreen;
	
	/**
	 * Only ACTION_DOWN checks this, so a drag already under way still finishes.
	 */
	private boolean lockTouch = false;
	
	/**
	 * Keyed by the getWhose value; getMovedView copies the matching container's class and geometry
	 * for multi-card drags.
	 */
	private Map<Integer, CardContainer> cardContainers;
	
	public CardTouchListener(GameScreen gameScreen, GameScreenController gameScreenController)
	{
		this.gameScreen = gameScreen;
		mainView = gameScreen.getMainView();
		this.gameScreenController = gameScreenController;
		// The GameScreen must also be a Context, or this cast throws ClassCastException.
		context = (Context)gameScreen;
		
		cardContainers = gameScreen.getCardContainers();
	}
	
	@Override
	public void setLockTouch(boolean lockTouch)
	{
		this.lockTouch = lockTouch;
	}
	
	@Override
	public synchronized boolean onTouch(View view, MotionEvent me)
	{
		//Если нажат другой вид
		if (srcView != null && !srcView.equals(view))
		{
			// Drops the floating copy and shows the hidden views again before the other view's
			// event is refused.
			onCancel();
			return false;
		}
		
		srcView = (ImageView)view;
		
		// Masking drops the pointer index bits; the UP branch below compares the raw getAction
		// value instead.
		int action = me.getAction() & MotionEvent.ACTION_MASK;
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (lockTouch) return false;
			
			firstTouchTimestamp = System.currentTimeMillis();
			doubleClick = false;
			Card srcCard = (Card)view.getTag();
			
			// Cleared before the checks so any early return leaves later MOVE and UP events
			// ignored.
			actionDown = false;
			
			// Only cards with FLAG_FACE can start a drag.
			if (!srcCard.isAttr(Card.FLAG_FACE)) return false;
			
			movedView = getMovedView((ImageView)view);
			
			if (movedView == null) return false;
			
			movedView.setTag(TAG_MOVEDVIEW);
			
			actionDown = true;
			
			gameScreenController.setSelectCard(view, false);
			
			Point p = new Point();
			
			// Only p, the card's global offset, is used; the rectangle is discarded.
			view.getGlobalVisibleRect(blankRect, p);
			
			mainView.addView(movedView);
			
			Point mainViewP = new Point();
			
			mainView.getGlobalVisibleRect(blankRect, mainViewP); 
					
			mLastTouchX = me.getX();
	        mLastTouchY = me.getY();
	        
	        movedViewLP = (ViewGroup.MarginLayoutParams)movedView.getLayoutParams();
	        
	        movedViewLP.leftMargin = p.x;
	        // Subtracting the main view's global y makes the margin relative to it, e.g. card at y
	        // 400, main view at 80, topMargin 320; leftMargin takes p.x unchanged.
	        movedViewLP.topMargin = p.y - mainViewP.y;
	        
	        view.setVisibility(View.INVISIBLE);
	        
	        // Negative right and bottom margins as large as the main view balance the growing left
	        // and top margins, so the space left for measuring the copy is not squeezed as it
	        // moves.
	        movedViewLP.bottomMargin = -mainView.getHeight();
	        movedViewLP.rightMargin = -mainView.getWidth();
		}
		else if (actionDown && me.getAction() == MotionEvent.ACTION_UP)
		{
			// Double-tap rule: an UP within 600 ms of its DOWN arms firstTouch for this card. The
			// next UP on the same card within 1200 ms of that first UP counts as a double click. An
			// UP on another card, or a later one, disarms it and may arm it anew.
			if (firstTouch && (view != firstTouchView || System.currentTimeMillis() - secondTouchTimestamp >= 1200)) firstTouch = false;
			// Example: DOWN at 1000 ms, UP at 1300 ms arms with timestamp 1300; another UP on the
			// same card at 2000 ms (700 < 1200) fires the double click.
			if (!firstTouch)
			{
				if (System.currentTimeMillis() - firstTouchTimestamp < 600)
				{
					secondTouchTimestamp = System.currentTimeMillis();
					firstTouch = true;
					firstTouchView = view;
				}
			}
			else
			{
				firstTouch = false;
				CardDoubleClickListener cardDoubleClickListener = gameScreen.getCardDoubleClickListener();
                if (cardDoubleClickListener != null)
                {
                    cardDoubleClickListener.onDoubleClick(view);
                }
				
				doubleClick = true;
			}
			
			if (!doubleClick)
			{
				// A failed drop shows the source card again; after a successful move it stays
				// hidden.
				if (!move()) view.setVisibility(View.VISIBLE);
			}
			else view.setVisibility(View.VISIBLE);
			
			// After a successful move invisibleView was cut at the first moved card, so only the
			// cards above it are shown again.
			for (int i=invisibleView.size()-1; i>-1; i--) invisibleView.elementAt(i).setVisibility(View.VISIBLE);
			// removeViewInLayout requests no layout, hence the explicit invalidate.
			mainView.removeViewInLayout(movedView);
			mainView.invalidate();
			srcView = null;
		}
		else if (actionDown && action == MotionEvent.ACTION_MOVE)
		{
			if (movedView != null && movedViewLP != null)
            {
                final float x = me.getX();
                final float y = me.getY();

                // Calculate the distance moved
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Remember this touch position for the next move event
                mLastTouchX = x;
                mLastTouchY = y;
                
                // Margins are ints, so the compound assignment truncates: 100 + 2.7 gives 102,
                // while mLastTouchX keeps the exact coordinate.
                movedViewLP.leftMargin += dx;
                movedViewLP.topMargin += dy;
                
                movedView.requestLayout();
            }
		}
		else
		{
			// ACTION_CANCEL and any other action end the gesture here, undoing the floating copy.
			if (movedView != null && srcView != null)
			{
				srcView.setVisibility(View.VISIBLE);
				mainView.removeViewInLayout(movedView);
				for (int i=invisibleView.size()-1; i>-1; i--) invisibleView.elementAt(i).setVisibility(View.VISIBLE);
                mainView.invalidate();
			}
			// The drag is over: later MOVE and UP events of this gesture are ignored.
			actionDown = false;
			srcView = null;
		}
		return true;
	}
	
	public synchronized void onCancel()
	{
		Log.d(TAG, "onCancel");
		if (mainView != null && movedView != null)
		{
			mainView.removeViewInLayout(movedView);
			if (invisibleView != null && srcView != null)
			{
				srcView.setVisibility(View.VISIBLE);
				for (int i=invisibleView.size()-1; i>-1; i--) invisibleView.elementAt(i).setVisibility(View.VISIBLE);
			}  
            mainView.invalidate();
		}
		actionDown = false;
		srcView = null;
	}
	
	/** Получить конечный View */
	private List<ImageView> getTargetView()
	{
		List<ImageView> targetViews = new Vector<ImageView>(4);
		// Candidate targets come from getLastsCardOfSmart; each card's tag must be its ImageView.
		List<Card> cards = gameScreenController.getLastsCardOfSmart();
		Card srcCard = (Card)srcView.getTag();
		
		if (srcCard != null)
		{
			for (int i=0; i<cards.size(); i++)
			{
				Card card = cards.get(i);
				
				// A card with FLAG_BLANK is accepted only when compare returns 0 against the
				// dragged card.
				if (card.isAttr(Card.FLAG_BLANK) && card.compare(srcCard) != 0) continue;
				
				ImageView view = (ImageView)card.getTag();
				if (srcView.equals(view))
				{
					// Если это последний исходный вид
					continue;
				}
				
				// Only candidates whose on-screen rectangle overlaps the floating copy count as
				// drop targets.
				if (isCross(view, movedView))
				{
					targetViews.add(view);
				}
			}
		}
		
		return targetViews;
	}
	
	/** Находится ли перемещаемый вид на целевом */
	private boolean isCross(ImageView view, View mView)
	{
		Rect rect = new Rect();
		
		view.getGlobalVisibleRect(rect);
		
		Rect mRect = new Rect();
		
		mView.getGlobalVisibleRect(mRect);
		
		// Rect.intersects needs overlap of positive area; rectangles that only share an edge do
		// not count.
		return Rect.intersects(rect, mRect);
	}
	
	/** Переместить
	 * @return Удачное перемещение? */
	private boolean move()
	{
		boolean result = false;
		
		List<ImageView> targetViews = getTargetView();
		
		if (!targetViews.isEmpty())
		{
			Card srcCard = (Card)srcView.getTag();
			int sourceSmart = srcCard.getWhose();
			
	        for (ImageView targetView : targetViews)
	        {
	            Card targetCard = (Card)targetView.getTag();
	            int targetSmart = targetCard.getWhose();
	            // Targets are tried in list order. A target with the same getWhose value as the
	            // source is skipped.
	            if (sourceSmart == 0 || sourceSmart != targetSmart)
	            {
	            	// The first target for which the controller returns a non-empty list takes the
	            	// move; the rest are not tried.
	            	List<Card> cards = gameScreenController.getCardsAvailableForMove(srcCard, targetCard);
	            	
	            	if (cards != null && cards.size() != 0)
	            	{
	            		Card topMoveCard = cards.get(0);
	            		
	            		// Example: hidden [A, B, C] with B as the top moved card gives size 1, so
	            		// only A is shown again and B, C stay hidden.
	            		for (int i=0; i<invisibleView.size(); i++)
	            		{
	            			Card card = (Card)invisibleView.elementAt(i).getTag();
	            			if (topMoveCard.equals(card))
	            			{
	            				invisibleView.setSize(i);
	            				break;
	            			}
	            		}
	            		
	            		gameScreenController.move(sourceSmart, targetSmart, cards, true);
	            		result = true;
	            		break;
	            	}
	            }
	            else continue;
	        }
		}
		
		return result;
	}
	
	/** Получить View, который будет передвигаться вместе с пальцем */
	private View getMovedView(ImageView touchedView)
	{
		// Emptied on every DOWN, so it only ever holds the sub-cards of the current drag.
		invisibleView.removeAllElements();
		
		Card card = (Card)touchedView.getTag();
		
		if (card == null) return null;
		
		int source = card.getWhose();
		
		// A card whose getWhose is 0 can't be dragged, and the whole drag is refused.
		if (source == 0) return null;
		
		List<Card> userCards = gameScreenController.getSubCards(card);
		
		if (userCards == null) return null;
		
		View view = null;
		
		// A single card gets a plain ImageView with the same drawable, background, padding and
		// width limit.
		if (userCards.size() == 1)
		{
			ImageView imageView = new ImageView(context);
			view = imageView;
			
			imageView.setPadding(
					touchedView.getPaddingLeft(), touchedView.getPaddingTop(),
					touchedView.getPaddingRight(), touchedView.getPaddingBottom());
			
			imageView.setAdjustViewBounds(true);
			imageView.setMaxWidth(touchedView.getWidth());
			imageView.setImageDrawable(touchedView.getDrawable());
			imageView.setBackgroundDrawable(touchedView.getBackground());
		}
		else
		{
			CardContainer cardContainer = cardContainers.get(source);
			RelativeLayout flyLayout = new RelativeLayout(context);
			CardContainer flyCardContainer;
			try
			{
				// newInstance needs a public no-argument constructor; any exception here logs and
				// cancels the drag.
				flyCardContainer = cardContainer.getClass().newInstance();
				flyCardContainer.setLayout(flyLayout, true);
				flyCardContainer.setCardWidth(cardContainer.getCardWidth());
				
				flyCardContainer.setStep(cardContainer.getStepX(), cardContainer.getStepAltX(), cardContainer.getStepY(), cardContainer.getStepAltY());
				
				flyCardContainer.setPadding(touchedView.getPaddingLeft(), touchedView.getPaddingTop(), touchedView.getPaddingRight(), touchedView.getPaddingBottom());
			}
			catch (Exception e)
			{
				Log.e(TAG, "Create flyCardContainer error");
				return null;
			}
			Vector<Card> flyCard = new Vector<Card>(userCards.size());
			for (int i=0; i<userCards.size(); i++)
			{
				Card flyCardObj = userCards.get(i);
				ImageView iv = (ImageView)flyCardObj.getTag();
				iv.setVisibility(View.INVISIBLE);
                invisibleView.add(iv);
                // The floating container receives new Card objects built from the originals, while
                // each original's view is hidden and kept in invisibleView.
                flyCard.add(new Card(flyCardObj));
			}

			flyCardContainer.addCards(flyCard, true);
			view = flyLayout;
		}
		
		return view;
	}
}
