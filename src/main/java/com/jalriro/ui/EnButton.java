/*
 * A Button whose background and text color come from a ButtonColor enum constant. The constructors
 * either take a constant directly or read its index from the EnButton styleable attributes, and
 * every path ends in setupBackground. setupBackground builds a FilterableStateListDrawable with
 * highlighted, normal and disabled entries, and it sets the text color when the view is a
 * TextView. Each constant must give a text color and may override the defaults for drawables and
 * color filters. setupFromAttributes and setupBackground are static, so other views can be styled
 * the same way.
 */
package com.jalriro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalriro.R;
import com.jalriro.drawable.DiagonalLeftButtonBackground;
import com.jalriro.drawable.OverlayLeftBackground;
import com.jalriro.drawable.OverlayRightBackground;
import com.jalriro.ui.brand.Brand;
import com.jalriro.ui.brand.FilterableStateListDrawable;

public class EnButton extends Button
{
   /**
    * Caches values() in declaration order, so the integer read from XML is used as an ordinal.
    * Inserting or reordering constants changes which color an existing layout value selects.
    */
   private static ButtonColor[] BUTTON_COLORS = ButtonColor.values();

   // Converts a regular brand color to a translucent fade
   public static int fade(int color)
   {
      return Color.argb(0xCB, Color.red(color), Color.green(color), Color.blue(color));
   }

   /**
    * Uses the constant's own getTextColor, read from this context's resources.
    */
   public EnButton(Context context, ButtonColor color)
   {
      this(context, color, color.getTextColor(context.getResources()));
   }

   /**
    * Lets callers override the constant's text color while keeping its background states.
    */
   public EnButton(Context context, ButtonColor color, int textColor)
   {
      super(context);
      setupBackground(this, getResources(), color, textColor);
   }

    /**
     * Inflation path, where the color comes from the layout attribute rather than an argument.
     */
    public EnButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setupFromAttributes(this, context, attrs);
   }

   public EnButton(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      setupFromAttributes(this, context, attrs);
   }

   /**
    * Reads a single integer at index 0 of the EnButton styleable, which is the first attribute
    * declared there. Its default of 0 selects black when the attribute is absent. A value at or
    * beyond the number of constants throws an ArrayIndexOutOfBoundsException at BUTTON_COLORS.
    */
   public static void setupFromAttributes(View view, Context context, AttributeSet attrs)
   {
      Resources res = view.getResources();
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnButton);

      int colorIndex = a.getInt(0, 0);
      ButtonColor bc = BUTTON_COLORS[colorIndex];

      // The index is the only value needed, so the TypedArray is returned to its pool before any
      // drawables are built.
      a.recycle();

      // Resources come from the view rather than the context, the same source setButtonColor uses,
      // so both paths load drawables and colors alike.
      setupBackground(view, res, bc, bc.getTextColor(res));
   }

   /**
    * Rebuilds the whole background at runtime and resets the text color to the constant's default.
    */
   public void setButtonColor(ButtonColor bc)
   {
      setButtonColor(bc, bc.getTextColor(getResources()));
   }

   public void setButtonColor(ButtonColor bc, int textColor)
   {
      setupBackground(this, getResources(), bc, textColor);
   }

   /**
    * A null constant only clears the background and leaves the current text color untouched.
    * Otherwise each call asks the constant for fresh drawables and filters and replaces the
    * previous background entirely.
    */
   public static void setupBackground(View v, Resources res, ButtonColor bc, int textColor)
   {
      if(bc == null)
      {
         v.setBackground(null);
      }
      else
      {
         Drawable normalBg = bc.getDrawable(res);
         Drawable highlightBg = bc.getHighlightDrawable(res);
         ColorFilter normalCf = bc.getColorFilter(res);
         ColorFilter disabledCf = bc.getDisabledFilter(res);
         ColorFilter highlightColorFilter = bc.getHighlightFilter(res);

         // Focused, selected and pressed all include the enabled state, so those highlighted
         // entries are added before the plain enabled entry. The empty set is contained in every
         // state, so it comes last and covers a disabled view.
         FilterableStateListDrawable sld = new FilterableStateListDrawable();

         sld.addState(ENABLED_FOCUSED_STATE_SET, highlightBg, highlightColorFilter);
         sld.addState(ENABLED_SELECTED_STATE_SET, highlightBg, highlightColorFilter);
         sld.addState(PRESSED_ENABLED_STATE_SET, highlightBg, highlightColorFilter);
         sld.addState(ENABLED_STATE_SET, normalBg, normalCf);
         // A disabled view matches none of the enabled entries and falls through to here. It is
         // drawn with the highlight drawable tinted by the disabled filter, light gray by default,
         // rather than with the normal drawable.
         sld.addState(EMPTY_STATE_SET, highlightBg, disabledCf);

         v.setBackground(sld);

         // EnButton itself always passes this check, since Button extends TextView. A non-text
         // view only gets the background.
         if (v instanceof TextView)
         {
            TextView tv = (TextView)v;
            tv.setTextColor(textColor);
         }
      }
   }


   /**
    * Each constant must supply getTextColor. By default the normal and highlight drawables are the
    * same template, the normal state is untinted, the highlight state uses the brand highlight
    * filter and the disabled state uses light gray. The constants below override those pieces.
    */
   public enum ButtonColor
   {
      /**
       * Template drawable tinted with enBlack in the normal state.
       */
      black
      {
         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(res.getColor(R.color.enBlack));
         }
      },

      /**
       * Uses its own drawable with no normal tint. It keeps the default template for highlight, so
       * pressing swaps the shape as well as the tint.
       */
      white
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.button_bg_white);
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enBlack);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Brand.getPrimary is read each time a background is built, so buttons set up later pick up
       * the primary color current at that time.
       */
      primary
      {
         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(Brand.getPrimary());
         }
      },

      lightgray
      {
         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enBlack);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(res.getColor(R.color.enLightGray));
         }
      },

      /**
       * The tint comes straight from the enTransparentBlack resource, so its alpha is whatever
       * that resource holds.
       */
      transparent_black
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(res.getColor(R.color.enTransparentBlack));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }
      },

      /**
       * The tint is the primary color with its alpha forced to 0xCB by fade.
       */
      transparent_primary
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(EnButton.fade(Brand.getPrimary()));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }
      },

      /**
       * Both states draw an OverlayLeftBackground with a new anti-aliased Paint scaled by screen
       * density. The highlight color is set in the paint, but the inherited highlight filter is
       * still applied on top.
       */
      left_transparent_black
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(res.getColor(R.color.enTransparentBlack));
            p.setAntiAlias(true);

            return new OverlayLeftBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(Brand.getHighlight());
            p.setAntiAlias(true);

            return new OverlayLeftBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Mirrors left_transparent_black with OverlayRightBackground.
       */
      right_transparent_black
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(res.getColor(R.color.enTransparentBlack));
            p.setAntiAlias(true);

            return new OverlayRightBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(Brand.getHighlight());
            p.setAntiAlias(true);

            return new OverlayRightBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Like left_transparent_black, but the normal paint uses the faded primary color.
       */
      left_transparent_primary
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(EnButton.fade(Brand.getPrimary()));
            p.setAntiAlias(true);

            return new OverlayLeftBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(Brand.getHighlight());
            p.setAntiAlias(true);

            return new OverlayLeftBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Right-hand counterpart of left_transparent_primary.
       */
      right_transparent_primary
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(EnButton.fade(Brand.getPrimary()));
            p.setAntiAlias(true);

            return new OverlayRightBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            Paint p = new Paint();
            p.setColor(Brand.getHighlight());
            p.setAntiAlias(true);

            return new OverlayRightBackground(res.getDisplayMetrics().density, p);
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Both states load the same round drawable, so pressed and normal differ only by their
       * filters.
       */
      round_transparent_primary
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(EnButton.fade(Brand.getPrimary()));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public Drawable getDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.camera_round_button);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.camera_round_button);
         }
      },

      round_transparent_black
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            // fade replaces the resource's own alpha with 0xCB, so the tint is not just the
            // enTransparentBlack value.
            return Brand.getFilter(EnButton.fade(res.getColor(R.color.enTransparentBlack)));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public Drawable getDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.camera_round_button);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.camera_round_button);
         }
      },

      /**
       * Same drawable for both states, tinted with primary normally and with the brand highlight
       * when pressed.
       */
      group_middle_primary
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(Brand.getPrimary());
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public Drawable getDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.button_group_middle);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.button_group_middle);
         }
      },

      group_end_primary
      {
         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(Brand.getPrimary());
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public Drawable getDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.button_group_end);
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return res.getDrawable(R.drawable.button_group_end);
         }
      },

      /**
       * Plain color fills where the highlight filter is removed, so the pressed state shows
       * enOrange untinted. The normal filter stays at the default null.
       */
      solid_dark_gray
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enDarkGray));
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enOrange));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getHighlightFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Same scheme as solid_dark_gray but with an enBlack base.
       */
      solid_black
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enBlack));
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enOrange));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getHighlightFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Inverts the pressed look to a white fill with no filter, while the text stays enOrange in
       * every state.
       */
      orange_solid_black
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enBlack));
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return new ColorDrawable(res.getColor(R.color.enWhite));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enOrange);
         }

         @Override
         public ColorFilter getHighlightFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Each state builds a new DiagonalLeftButtonBackground from a color and the skipLarge
       * dimension in pixels. The highlight filter is dropped so the orange fill shows as given.
       */
      diagonal_left_white
      {
         @Override
         public Drawable getDrawable(Resources res)
         {
            return new DiagonalLeftButtonBackground(res.getColor(R.color.enWhite), res.getDimensionPixelSize(R.dimen.skipLarge));
         }

         @Override
         public Drawable getHighlightDrawable(Resources res)
         {
            return new DiagonalLeftButtonBackground(res.getColor(R.color.enOrange), res.getDimensionPixelSize(R.dimen.skipLarge));
         }

         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enBlack);
         }

         @Override
         public ColorFilter getHighlightFilter(Resources res)
         {
            return null;
         }
      },

      /**
       * Template drawable tinted with the enBlue resource.
       */
      blue
      {
         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(res.getColor(R.color.enBlue));
         }
      },

      /**
       * Template drawable tinted with the enRed resource.
       */
      red
      {
         @Override
         public int getTextColor(Resources res)
         {
            return res.getColor(R.color.enWhite);
         }

         @Override
         public ColorFilter getColorFilter(Resources res)
         {
            return Brand.getFilter(res.getColor(R.color.enRed));
         }
      };

      /**
       * Abstract, so every constant has to choose a text color, and there is no default.
       */
      public abstract int getTextColor(Resources res);

      /**
       * The default normal drawable is the same template as the highlight drawable, so for
       * constants that keep both defaults, only the filters tell the states apart.
       */
      public Drawable getDrawable(Resources res)
      {
         return res.getDrawable(R.drawable.button_bg_template);
      }

      public Drawable getHighlightDrawable(Resources res)
      {
         return res.getDrawable(R.drawable.button_bg_template);
      }

      /**
       * Applied only to the final fallback entry, tinting the highlight drawable for a disabled
       * view.
       */
      public ColorFilter getDisabledFilter(Resources res)
      {
         return Brand.getFilter(res.getColor(R.color.enLightGray));
      }

      /**
       * Brand.getHighlight is read when the background is built. Constants that draw their own
       * highlight color return null here instead.
       */
      public ColorFilter getHighlightFilter(Resources res)
      {
         return Brand.getFilter(Brand.getHighlight());
      }

      /**
       * Null leaves the normal drawable untinted. Most template-based constants override it with a
       * Brand filter.
       */
      public ColorFilter getColorFilter(Resources res)
      {
         return null;
      }
   };
}
