package com.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/***
 * Implements the base functionality for a standard full screen, game canvas.
 * <p>Runs the frame loop, draws through a buffer image, wraps and scrolls text,
 * loads images and reads and writes the record store.</p>
 */
public abstract class GameCanvas
   extends FullCanvas
   implements Runnable {

   /***
    * Constant integer value used to denote a raw image type.
    */
   private static int typeRaw = 0;

   /***
    * Constant integer value used to denote a palette image type.
    */
   private static int typePalette = 1;

   /***
    * Flag: Set to true while images are being loaded.
    */
   public static boolean loading = false;

   /***
    * Flag: When true, the content is drawn even while loading.
    */
   private static boolean showOverlay = false;

   /***
    * Refrence to the thread used to run the game timer.
    */
   private Thread thread = new Thread(this);

   /***
    * The value in milliseconds that the thread will delay between
    * frames.
    */
   private static long sleepMillis = 0;

   /***
    * The starting time point for the current frame in the 
    * game loop.
    */
   private static long frameStart = 0;

   /***
    * Font: proportional, bold, large.
    */
   public static Font fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

   /***
    * Refrence to the font used to draw body text.
    */
   public static Font fontBody = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   /***
    * Refrence to the font used to draw text bold.
    */
   public static Font fontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /***
    * The Graphic object used to draw the buffer.
    */
   private static Graphics bufferGraphics = null;

   /***
    * The Image object used as the buffer.
    */
   private static Image bufferImage = null;

   /***
    * Refrence to the image used for splash screens.
    */
   private static Image splashImage = null;

   /***
    * Loaded images, indexed like the image list.
    */
   public static Image[] images = null;

   /***
    * Time in milliseconds between the game loop's updates.
    */
   public static int updateDelay = 200;

   /***
    * Time Delay between each frame.
    */
   public static int frameDelay = 200;

   /***
    * Screen width.
    */
   public static int screenWidth = 176;

   /***
    * Screen height.
    */
   public static int screenHeight = 208;

   /***
    * Buffer size width.
    */
   public static int imageWidth = 176;

   /***
    * Buffer size height.
    */
   public static int imageHeight = 208;

   /***
    * Key value for numeral: 0.
    */
   public static int keyDigitZero = '0'; // 48

   /***
    * Key value for numeral: 2.
    */
   public static int keyDigitTwo = '2'; // 50

   /***
    * Key value for numeral: 4.
    */
   public static int keyDigitFour = '4'; // 52

   /***
    * Key value for numeral: 5.
    */
   public static int keyDigitFive = '5'; // 53

   /***
    * Key value for numeral: 6.
    */
   public static int keyDigitSix = '6'; // 54

   /***
    * Key value for numeral: 8.
    */
   public static int keyDigitEight = '8'; // 56

   /***
    * Key value for numeral: 9.
    */
   public static int keyDigitNine = '9'; // 57

   /***
    * Key value for the hash key: #.
    */
   public static int keyHash = '#'; // 35

   /***
    * Key value for the star key: *.
    */
   public static int keyStar = '*'; // 42

   /***
    * Action value for left arrow.
    */
   public static int actionLeft = Canvas.LEFT;

   /***
    * Action value for right arrow.
    */
   public static int actionRight = Canvas.RIGHT;

   /***
    * Action value for Up arrow.
    */
   public static int actionUp = Canvas.UP;

   /***
    * Action value for down arrow.
    */
   public static int actionDown = Canvas.DOWN;

   /***
    * Code for the select key.
    */
   public static int keySelect = -5;

   /***
    * Action value for the Fire key.
    */
   public static int actionFire = Canvas.FIRE;

   /***
    * Code for the left softkey.
    */
   public static int keySoftLeft = -6;

   /***
    * Code for the menu key: the right softkey.
    */
   public static int keyMenu = -7;

   /***
    * Fire key value.
    */
   public static int keyFire = Canvas.FIRE;

   /***
    * Key value used for unknown keys.
    */
   public static int noKey = -6666;

   /***
    * Flag: Stops the game loop when true.
    */
   private static boolean stopped = false;

   /***
    * Array of text lines to be scrolled.
    */
   public static String[] textLines = null;

   /***
    * Hash code of text lines to be scrolled.
    */
   public static int textHash = 0;

   /***
    * Pixel width of lines to be scrolled.
    */
   public static int textWidth = GameCanvas.imageWidth - 10;

   /***
    * Number of text lines to be displayed at one time.
    */
   public static int linesPerPage = 1;

   /***
    * Number of text lines to be scrolled.
    */
   public static int lineCount = 0;

   /***
    * Zero based offset to first line displayed.
    */
   public static int scrollOffset = 0;

   /***
    * Scroll bar: Color tracker.
    */
   private static int colorScrollTrack = 0xCCCC99;

   /***
    * Scroll bar: Color thumb.
    */
   private static int colorScrollThumb = 0x669933;

   /***
    * Scroll bar: Color border.
    */
   private static int colorScrollBorder = 0x336600;

   /***
    * Scroll bar: Width.
    */
   private static int scrollBarWidth = 4;

   /***
    * Color: White.
    */
   private static int colorWhite = 0xFFFFFF;

   /***
    * Color: Black.
    */
   private static int colorBlack = 0x000000;

   /***
    * Per image: type and end offset within the packed image data.
    */
   private static int[][] imageOffsets = null;

   /***
    * Packed image data.
    */
   private static byte[] imageData = null;

   /***
    * Flag: Set to true once the image list has been set.
    */
   private static boolean imagesReady = false;

   /***
    * Pointer to the list of files containing the graphics.
    */
   private static String[] imageNames = null;

   /***
    * Flag: Indicates that we are loading from local data .
    */
   private static boolean fromPackedData = false;

   /***
    * Look up table used to assist with calculating the 32bit 
    * CRC code for the image.
    */
   private static int[] crcTable = null;

   /***
    * Constructor.
    * <p>Initializes this instance.</p>
    */
   public GameCanvas() {
      this.init();
   }

   /***
    * Sets the splash image and the buffer size, then recreates the buffer.
    * @param a_splashImage - Splash screen image drawn behind the content.
    * @param a_canvasWidth - Buffer width.
    * @param a_canvasHeight - Buffer height.
    */
   public final void resize(Image a_splashImage, int a_canvasWidth, int a_canvasHeight) {
      GameCanvas.imageWidth = a_canvasWidth;
      GameCanvas.imageHeight = a_canvasHeight;
      GameCanvas.textWidth = GameCanvas.imageWidth - 10;
      GameCanvas.splashImage = a_splashImage;
      // Lets any pending paint finish before the buffer is replaced.
      this.serviceRepaints();
      try {
         // If creating the buffer fails, the exception is swallowed and the previous buffer and
         // its Graphics stay in use.
         GameCanvas.bufferImage = Image.createImage(GameCanvas.imageWidth, GameCanvas.imageHeight);
         GameCanvas.bufferGraphics = bufferImage.getGraphics();
      } catch (Exception e) {
      }
   }

   /***
    * Initialize this instance.
    * <p>Reads the screen size, creates the buffer image and starts
    * the game thread.</p>
    */
   private void init() {

      // The screen size comes from the canvas, but the buffer uses imageWidth and imageHeight,
      // which stay 176 by 208 until resize changes them.
      GameCanvas.screenWidth = this.getWidth();
      GameCanvas.screenHeight = this.getHeight();
      try {
         GameCanvas.bufferImage = Image.createImage(imageWidth, imageHeight);
         GameCanvas.bufferGraphics = bufferImage.getGraphics();
      } catch (Exception e) {
      }
      // The thread starts inside the constructor, so repaint and drawContent can run before a
      // subclass constructor has finished. drawContent must therefore cope with unset fields.
      this.thread.start();
   }

   /***
    * Attempts to map the Controller and/or numeric key press to
    * a standard value.
    * @param keyCode - Key code of the pushed key.
    * @return Generic value based on mapped key code.
    */
   public final int mapKey(int keyCode) {

      int gameAction = -1;

      // Soft keys and keyFire are returned as they are, so getGameAction is never asked about
      // them.
      if (keyCode != GameCanvas.keySoftLeft && keyCode != GameCanvas.keyMenu && keyCode != GameCanvas.keyFire)
         gameAction = getGameAction(keyCode);

      // Return values fall in separate ranges: digits, hash and star give their character codes 48
      // to 57, 35 and 42; soft keys give -6 and -7; directions and fire give Canvas actions;
      // anything else gives noKey.
      if ((keyCode >= GameCanvas.keyDigitZero && keyCode <= GameCanvas.keyDigitNine) ||
            keyCode == GameCanvas.keyHash ||
            keyCode == GameCanvas.keyStar ||
            keyCode == GameCanvas.keySoftLeft ||
            keyCode == GameCanvas.keyMenu ||
            keyCode == GameCanvas.keyFire)
         return keyCode;
      else if (gameAction == GameCanvas.actionFire || gameAction == GameCanvas.keySelect) {
         // Generic Fire Action.
         return gameAction;
      } else if (gameAction == GameCanvas.actionLeft ||
            gameAction == GameCanvas.actionRight ||
            gameAction == GameCanvas.actionUp ||
            gameAction == GameCanvas.actionDown) {
         return gameAction;
      } else {
         return GameCanvas.noKey;
      }
   }

   /***
    * Draw a string with border/outline.
    * <p>Draws a string with an outline drawn using the top color.
    * The bottom color is used to fill the text.</p>
    * @param g Graphics  object
    * @param s String to be drawn
    * @param colorTop  Color used for the border/outline
    * @param colorBottom Color used to fill the text
    */
   public void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int colorTop, int colorBottom) {

      // A negative colour skips that pass, so -1 turns off the outline or the fill. The eight
      // offset copies form a one pixel outline, and the fill is drawn last so it covers their
      // centre.
      if (colorTop >= 0) {
         g.setColor(colorTop);
         g.drawString(s, x - 1, y, anchor);
         g.drawString(s, x + 1, y, anchor);
         g.drawString(s, x - 1, y - 1, anchor);
         g.drawString(s, x + 1, y + 1, anchor);
         g.drawString(s, x + 1, y - 1, anchor);
         g.drawString(s, x - 1, y + 1, anchor);
         g.drawString(s, x, y - 1, anchor);
         g.drawString(s, x, y + 1, anchor);
      }
      // string color top and border
      // string fill bottom
      if (colorBottom < 0)
         return;
      g.setColor(colorBottom);
      g.drawString(s, x, y, anchor);
   }

   /***
    * The run game thread.
    * <p>Calls the repaint method, then delays for a set number of 
    * milliseconds.</p>
    */
   public void run() {

      while (!stopped) {

         GameCanvas.frameStart = System.currentTimeMillis();

         // repaint the game and blit back buffer
         try {
            repaint();
         } catch (Exception ex) {
         }
         // repaint only queues a paint, so the elapsed time does not include the paint itself.
         // With frameDelay 200 and 5 ms elapsed, the thread sleeps 195 ms. Once elapsed reaches
         // frameDelay, the next frame starts at once.
         GameCanvas.sleepMillis = GameCanvas.frameDelay - (System.currentTimeMillis() - GameCanvas.frameStart);
         if (sleepMillis > 0) {
            try {
               Thread.sleep(GameCanvas.sleepMillis);
            } catch (Exception ex) {
            }
         }
      }
   } // end run()

   /***
    * Draws the game content to the buffer image.
    * @param g - Graphics object of the buffer image.
    */
   public abstract void drawContent(Graphics g) throws Exception;

   /***
    * The paint event handler.
    * <p>Clears the screen with a Black color.</p>
    * <p>Unless loading, draws the splash image and the content.</p> 
    * <p>Clips to the buffer area and blits the buffer.</p>
    * @param g Graphics context.
    */
   public void paint(Graphics g) {

      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      try {
         if (!loading || GameCanvas.showOverlay) {
            if (GameCanvas.splashImage != null) {
               // The buffer is a mutable image and so opaque; the splash shows only where the
               // screen is larger than the buffer.
               g.drawImage(splashImage, screenWidth / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.HCENTER |
                     Graphics.TOP);
            }
            // Content goes into the buffer, not straight to the screen. While loading without
            // showOverlay, the old buffer is shown again. An exception from drawContent is printed
            // and the buffer is still shown.
            this.drawContent(GameCanvas.bufferGraphics);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      // size the screen for double-buffering of different sizes
      g.setClip((screenWidth - imageWidth) / 2, (screenHeight - imageHeight) / 2, imageWidth, imageHeight);
      // Centres the buffer on the screen and clips to it. A 128 by 128 buffer on a 176 by 208
      // screen is drawn at 24, 40.
      g.drawImage(bufferImage, screenWidth / 2, (screenHeight - imageHeight) / 2, Graphics.HCENTER | Graphics.TOP);

   } // end paint()

   /***
    * Create wrapped, optionally scrolled text from string.
    * @param g Graphics object to use.
    * @param textString Text to be wrapped.
    * @param x  Paint the left turned text with a offset pixels.
    * @param y  Y location of top of text.
    * @param width   Pixels of width for the wrapped text.
    * @param height    Pixels of height for text field.
    * @param enableScroll     True to display scroll bar.
    * @param firstPaint       True to reset the First line to the top.
    */
   public final void drawWrappedText(Graphics g, String textString, int x, int y, int width, int height,
         boolean enableScroll, boolean firstPaint) {

      GameCanvas.textWidth = width;

      // Null text draws nothing. Lines are rewrapped only when the text's hash differs from
      // textHash, so a new width or font with the same text keeps the earlier lines. firstPaint
      // resets the scroll only when a rewrap happens. All this state is static, so two texts drawn
      // in turn are rewrapped every frame.
      if (textString == null)
         return;
      // number of lines that fit in the height
      GameCanvas.linesPerPage = height / g.getFont().getHeight();
      // if the string has changed we must calculate the scrolled lines
      if (textString.hashCode() != GameCanvas.textHash) {
         // create lines that wrap at the width
         GameCanvas.textLines = wrapText(g, textString, GameCanvas.textWidth);
         // save the length of lines for the scroll
         GameCanvas.lineCount = (GameCanvas.textLines == null) ? 0 : GameCanvas.textLines.length;
         // the first reset and scroll
         if (firstPaint)
            GameCanvas.scrollOffset = 0;
         // save the hash code for this text
         GameCanvas.textHash = textString.hashCode();
      }
      // paint only what we can view
      for (int i = 0; i < GameCanvas.lineCount; i++) {
         // skip to the first line and only loop for the lines we display
         if (i < GameCanvas.scrollOffset)
            continue;
         if (i >= GameCanvas.scrollOffset + GameCanvas.linesPerPage)
            continue;
         // draw the string to the screen (left/top justification)
         g.drawString(GameCanvas.textLines[i], x, y + (i - GameCanvas.scrollOffset) * g.getFont().getHeight(),
               Graphics.LEFT | Graphics.TOP);

      }
      // draw the scroll bar if needed and enabled
      if (enableScroll) {
         // Besides hiding an unneeded bar, this keeps lineCount above zero for the divisions in
         // drawScrollbar.
         if (GameCanvas.lineCount > GameCanvas.linesPerPage) {

            // draw scroll bar
            drawScrollbar(g, x, y, GameCanvas.textWidth, height, GameCanvas.lineCount, GameCanvas.linesPerPage,
                  GameCanvas.scrollOffset);
         }
      }
   }

   /***
    * Draw scroll bar.
    * <p>The track is as high as the visible lines of the current font.
    * The thumb offset and height are the track's height in proportion to the total lines.</p>
    * @param g 		Graphics object
    * @param x     The x position of the text
    * @param y     The y position of the track
    * @param r     The offset of the track from x
    * @param h     The height of the text field
    * @param totalLines   The total number of lines for the track
    * @param visibleLines    The number of visible lines
    * @param modelTop    The actual top row of the track
    */
   public static void drawScrollbar(Graphics g, int x, int y, int r, int h, int totalLines, int visibleLines,
         int modelTop) {
      // The track height follows the font and the visible lines, not h; font height 15 with 4
      // visible lines gives a 60 pixel track.
      int scrollbarTrackHeight = g.getFont().getHeight() * visibleLines;
      int thumbTop = 0;
      int thumbHeight = 0;

      // track the entire area
      g.setColor(colorScrollTrack);
      // The bar sits r pixels right of x, which in drawWrappedText is just past the text width.
      g.fillRect(x + r, y, scrollBarWidth, scrollbarTrackHeight);
      g.setColor(colorScrollBorder);
      g.drawRect(x + r, y, scrollBarWidth, scrollbarTrackHeight);
      // calculate the draw positions for the thumb
      thumbTop = (modelTop * scrollbarTrackHeight) / totalLines;
      thumbHeight = (visibleLines * scrollbarTrackHeight) / totalLines;
      // Keeps the thumb visible when the text is very long.
      thumbHeight = (thumbHeight < 1) ? 1 : thumbHeight;
      // thumb is only the visible lines (draw top offset)
      g.setColor(colorScrollThumb);
      // The thumb is inset one pixel inside the track border.
      g.fillRect(x + r + 1, y + thumbTop + 1, scrollBarWidth - 1, thumbHeight);
   }

   /***
    * Scroll the text up by one line.
    * <p>Controlled by the GameCanvas object.  The GameCanvas.scrollOffset
    * contains the actual position.  This value is updated based on the
    * number of lines and length of the data being displayed.</p>
    */
   public static void scrollUp() {
      GameCanvas.scrollOffset--;
      if (GameCanvas.scrollOffset < 0)
         GameCanvas.scrollOffset = 0;
   }

   /***
    * Scroll the text down by one line.
    * <p>Controlled by the GameCanvas object.  The GameCanvas.scrollOffset
    * contains the actual position.  This value is updated based on the
    * number of lines and length of the data being displayed.</p>
    */
   public static void scrollDown() {
      GameCanvas.scrollOffset++;
      // Clamps to the last full page: 10 lines with 4 per page allow offsets 0 to 6. With fewer
      // lines than a page, the offset stays at 0.
      if (GameCanvas.scrollOffset > GameCanvas.lineCount - GameCanvas.linesPerPage) {
         GameCanvas.scrollOffset = GameCanvas.lineCount - GameCanvas.linesPerPage;
         if (GameCanvas.scrollOffset < 0)
            GameCanvas.scrollOffset = 0;
      }
   }

   /***
    * Scroll the text up one full screen of lines.
    * <p>Controlled by the GameCanvas object.  The GameCanvas.scrollOffset
    * contains the actual position.  This value is updated based on the
    * number of lines and length of the data being displayed.</p>
    */
   public static void pageUp() {
      // Uses linesPerPage from the last drawWrappedText call. A height smaller than the font makes
      // it 0, and then paging does nothing.
      GameCanvas.scrollOffset -= GameCanvas.linesPerPage;
      if (GameCanvas.scrollOffset < 0)
         GameCanvas.scrollOffset = 0;
   }

   /***
    * Scroll the text down one full screen of lines.
    * <p>Controlled by the GameCanvas object.  The GameCanvas.scrollOffset
    * contains the actual position.  This value is updated based on the
    * number of lines and length of the data being displayed.</p>
    */
   public static void pageDown() {
      GameCanvas.scrollOffset += GameCanvas.linesPerPage;
      if (GameCanvas.scrollOffset > GameCanvas.lineCount - GameCanvas.linesPerPage) {
         GameCanvas.scrollOffset = GameCanvas.lineCount - GameCanvas.linesPerPage;
         if (GameCanvas.scrollOffset < 0)
            GameCanvas.scrollOffset = 0;
      }
   }

   /***
    * Reset the scroll to the top.
    * <p>Controlled by the GameCanvas object.  The GameCanvas.scrollOffset
    * contains the actual position.  This value is updated based on the
    * number of lines and length of the data being displayed.</p>
    */
   public static void scrollReset() {
      GameCanvas.scrollOffset = 0;
   }

   /***
    * Wrap the text to pixel width.
    * @param g 			   Graphics object
    * @param maxPixels        as width at drawing
    * @param textString       text to be wrapped
    * @return s[] 			   String array wrapped text
    */
   public static String[] wrapText(Graphics g, String textString, int maxPixels) {

      // temporary string used to track the line width
      String rs = "";
      // temporary character used to loop through the text
      char rc = '\0';
      // Vector containing the text lines
      // single forward pass to calculate the wrapped string
      Vector dst = new Vector();
      // Wraps per character, not per word, measuring with the current font of g. A single
      // character wider than maxPixels is preceded by an empty line. Both a real newline and the
      // two characters backslash n end a line. Empty text gives one empty line, and a trailing
      // newline adds an empty last line.
      for (int offset = 0; offset < textString.length(); offset++) {
         rc = textString.charAt(offset);
         // wrap on new line characters too
         if (rc == '\n') {
            // dont add new lines to our string
            // add the string to the wrapped text lines
            dst.addElement(rs);
            // reset our temporary string
            rs = "";
         } else if (rc == '\\' && offset + 1 < textString.length() && textString.charAt(offset + 1) == 'n') {
            // add the string to the wrapped text lines
            dst.addElement(rs);
            // reset our temporary string
            rs = "";
            // Skips the n of the backslash n pair; a backslash not followed by n is kept as text.
            offset++;
         } else {
            // check the size of the string at draw time
            if (g.getFont().stringWidth(rs + rc) > maxPixels) {
               // add the string to the wrapped text lines
               dst.addElement(rs);
               // reset our temporary string
               rs = "";
            }
            // add the current character to our temporary string
            rs = rs + rc;
         }
      }

      // add the last line, even if it is empty
      dst.addElement(rs);

      // copy our wrapped text lines vector to a primitive array
      // the array will be the returned object
      String[] s = new String[dst.size()];
      for (int i = 0; i < dst.size(); i++) {
         s[i] = (String) dst.elementAt(i);
      }
      // clear the vector
      dst.removeAllElements();
      // the String array copy of the wrapped lines is the returned object
      return s;
   } // end wrapText()

   /***
    * Draw left softkey.
    * Draws either an image or, if the image is null, 
    * draws text at specified location.
    * @param g 	   Graphics object
    * @param image     Image for softkey
    * @param text 	   Text for softkey.
    * @param drawText  true draw text.
    */
   public final void drawLeftSoftkey(Graphics g, Image image, String text, boolean drawText) {

      drawSoftkey(g, image, text, true, drawText);
   }

   /***
    * Draw right softkey.
    * Draws either an image or, if the image is null, 
    * draws text at specified location.
    * @param g Graphics object
    * @param image Image for softkey
    * @param text  Text for softkey.
    * @param drawText  true draw text.
    */
   public final void drawRightSoftkey(Graphics g, Image image, String text, boolean drawText) {

      drawSoftkey(g, image, text, false, drawText);
   }

   /***
    * Draw softkey for the left side or right side.
    * Draws either an image or, if the image is null, 
    * draws text at specified location.
    * @param g Graphics object
    * @param image            Image for softkey
    * @param text             Text for softkey.
    * @param isLeft           Left is true.
    * @param drawText         True to draw text if image is null.
    */
   public final void drawSoftkey(Graphics g, Image image, String text, boolean isLeft, boolean drawText) {

      // use the bold font for the softkey text
      g.setFont(GameCanvas.fontBold);
      // left 
      if (isLeft) {
         // using image softkeys
         if (image != null) {
            // Coordinates are in buffer space, one pixel in from the bottom corners, so g is
            // expected to be the buffer's Graphics. The bold font set above stays set on g.
            this.drawImage(g, image, 1, imageHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
         }
         // using text softkeys
         else if (drawText && text != null) {
            this.drawOutlinedString(g, text, 1, imageHeight - 1, Graphics.LEFT | Graphics.BOTTOM, GameCanvas.colorBlack,
                  GameCanvas.colorWhite);
         }
      }
      // right
      else {
         // using image softkeys
         if (image != null) {
            this.drawImage(g, image, imageWidth - 1, imageHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
         } 
         // using text softkeys
         else if (drawText && text != null) {
            this.drawOutlinedString(g, text, imageWidth - 1, imageHeight - 1, Graphics.RIGHT | Graphics.BOTTOM,
                  GameCanvas.colorBlack, GameCanvas.colorWhite);
         }
      }
   }

   /***
    * Draws an image region.
    * <p>Only the region of the image starting at (x_src, y_src) with the 
    * given width and height is drawn at the destination, clipped to the 
    * buffer size.</p>
    * @param g Graphics context.
    * @param src Source image.
    * @param x_dest   Destination x.
    * @param y_dest   Destination y.
    * @param x_src    Source region x.
    * @param y_src    Source region y.
    * @param width    Source region width.
    * @param height   Source region height.
    * @param anchor   Anchor point.
    */
   public static void drawImageRegion(Graphics g, Image src, int x_dest, int y_dest, int x_src, int y_src,
         int width, int height, int anchor) {

      // clip the source region to the source image
      height = (height > src.getHeight()) ? src.getHeight() : height;
      // Clamps the region to the source size before the anchor shift, so the anchor applies to the
      // clamped size.
      width = (width > src.getWidth()) ? src.getWidth() : width;
      // move the destination to the top left corner of the region
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
         x_dest = x_dest - width / 2;
      else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
         x_dest = x_dest - width;
      // BOTTOM is tested before VCENTER, as HCENTER is before RIGHT.
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
         y_dest = y_dest - height;
      else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
         y_dest = y_dest - height / 2;
      // process the clip rectangle
      int clipX = x_dest;
      int clipY = y_dest;
      // Any part of the region left of the buffer is cut from the width; x_dest -10 with width 30
      // gives a clip at 0 that is 20 wide.
      if (0 > x_dest) {
         clipX = 0;
         width = width + x_dest;
      }
      // The same applies at the right edge; x_dest 150 with width 40 on a 176 wide buffer gives
      // width 26.
      if (x_dest + width >= GameCanvas.imageWidth)
         width = GameCanvas.imageWidth - x_dest;
      if (0 > y_dest) {
         clipY = 0;
         height = height + y_dest;
      }
      if (y_dest + height >= GameCanvas.imageHeight)
         height = GameCanvas.imageHeight - y_dest;
      // set clip and draw image
      g.setClip(clipX, clipY, width, height);
      // Draws the whole image shifted so the source point lands on the destination, and the clip
      // shows only the region. Anchor 0 means top left. Afterwards the clip is set to the whole
      // buffer, discarding any clip the caller had.
      g.drawImage(src, x_dest - x_src, y_dest - y_src, 0);
      // unset clip
      g.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
   }

   /***
    * Draws a string.
    * @param g	Graphics object
    * @param s   Text String to be drawn
    * @param x	Pixel x location
    * @param y	Pixel y location
    * @param anchor	Anchor point
    */
   public static void drawText(Graphics g, String s, int x, int y, int anchor) {

      g.drawString(s, x, y, anchor);
   }

   /***
    * Draws an image.
    * @param g Graphics object
    * @param image    Image to be drawn
    * @param x Destination x
    * @param y Destination y
    * @param anchor    Anchor point
    */
   public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {

      // A null image or Graphics is skipped silently.
      if (image != null && g != null) {
         g.drawImage(image, x, y, anchor);
      }
   }

   /***
    * Reads the packed image header and data from a resource.
    * <p>The header holds the image count, then a type and a length for 
    * each image, each as a 24 bit little endian value.</p>
    * @param fileName Resource name.
    */
   private static void loadImageArchive(String fileName) {

      try {

         int headerOffset = 0;

         // The resource is looked up through the java.lang.Object class, so a name without a
         // leading slash would resolve inside java/lang.
         InputStream is = new Object().getClass().getResourceAsStream(fileName);
         images = new Image[readUInt24(is)];
         imageOffsets = new int[images.length][2];
         for (int i = 0; i < images.length; i++) {
            // Each header entry is a type followed by a length. The lengths are summed, so the
            // table keeps cumulative end offsets: lengths 100, 40, 60 give 100, 140, 200.
            imageOffsets[i][0] = readUInt24(is);
            headerOffset += readUInt24(is);
            imageOffsets[i][1] = headerOffset;
         }

         // The data size is the sum of all lengths. A shorter stream makes readFully throw, and
         // that exception is only printed.
         imageData = new byte[headerOffset];
         new DataInputStream(is).readFully(imageData);
         is.close();

         for (int i = 0; i < images.length; i++) {
            images[i] = null;
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static void setImageNames(String[] a_imageNames) {

      GameCanvas.imagesReady = true;
      GameCanvas.imageNames = a_imageNames;
      if (imageNames == null)
         return;
      else {
         // Only the first name decides packed mode, and the match ignores case. In packed mode the
         // image count comes from the archive header, not from the list length.
         if (imageNames[0].toLowerCase().indexOf("data://") >= 0) {

            fromPackedData = true;
            loadImageArchive(imageNames[0].substring(6));

         } else {

            // Images are loaded later, one at a time, each from its name with the first six
            // characters removed.
            GameCanvas.images = new Image[imageNames.length];
         }
      }
   }

   public static void loadImage(int index) throws Exception, Error {

      // do we have a name file
      if (!GameCanvas.imagesReady) {
         // Precondition: setImageNames must have run first.
         throw new Exception("Please set Image file list first.");
      }
      // do we need to load the image
      if (GameCanvas.images[index] == null) {

         if (fromPackedData) {
            // Entries whose type is neither raw nor palette load nothing and stay null.
            if (getImageType(index) == typeRaw) {
               GameCanvas.images[index] = Image.createImage(imageData, getImageOffset(index), getImageLength(index));
               return;
            } else if (getImageType(index) == typePalette) {
               // locate raw data and palette
               byte[] ihdr = null;
               // A palette entry holds no image of its own; the nearest raw entry at or before
               // this index supplies the PNG. It is copied because injectPalette writes into the
               // array it gets, which would otherwise change the shared packed data.
               for (int i = index; i >= 0; i--) {
                  if (getImageType(i) == typeRaw) {
                     ihdr = new byte[getImageLength(i)];
                     System.arraycopy(imageData, getImageOffset(i), ihdr, 0, getImageLength(i));
                     break;
                  }
               }
               byte[] plte = new byte[getImageLength(index)];
               System.arraycopy(imageData, getImageOffset(index), plte, 0, plte.length);
               GameCanvas.images[index] = injectPalette(ihdr, plte);
            }
         } else {
            // not packed
            GameCanvas.images[index] = Image.createImage(imageNames[index].substring(6));
         }
      }
   }

   public static Image injectPalette(byte[] iptr, byte[] plte) {

      byte[] src = new byte[4];
      byte[] chunk = null;
      byte[] headr = null;
      try {
         headr = "PLTE".getBytes();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      int found = 0;

      // find the insert point
      for (int i = 0; i < iptr.length; i++) {

         // Slides a four byte window over the data. The window starts as zeros, so the first
         // possible match ends at index 3. If no PLTE is found the bytes are decoded unchanged.
         src[0] = src[1];
         src[1] = src[2];
         src[2] = src[3];
         src[3] = iptr[i];
         found = 1;
         for (int m = 0; m < src.length; m++) {
            if (src[m] != headr[m]) {
               found = 0;
               break;
            }
         }
         if (found == 0)
            continue;

         // Overwrites, in place, the bytes right after the PLTE type with the new palette. The
         // source PNG must already hold a PLTE chunk of exactly this length, because the chunk
         // length field is left untouched.
         System.arraycopy(plte, 0, iptr, i + 1, plte.length);

         chunk = new byte[4 + plte.length];
         try {
            System.arraycopy("PLTE".getBytes(), 0, chunk, 0, 4);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         System.arraycopy(plte, 0, chunk, 4, plte.length);

         // A PNG chunk CRC covers the four type bytes and the data but not the length field, so
         // the type is copied in front of the palette first.
         int checkSum = crc32(chunk, 0, chunk.length);

         // Writes the CRC right after the palette bytes, high byte first as PNG requires; a CRC of
         // 0x12345678 is stored as 12 34 56 78.
         iptr[i + 1 + plte.length] = (byte) ((checkSum & 0xFF000000) >> 24);
         iptr[i + 1 + plte.length + 1] = (byte) ((checkSum & 0x00FF0000) >> 16);
         iptr[i + 1 + plte.length + 2] = (byte) ((checkSum & 0x0000FF00) >> 8);
         iptr[i + 1 + plte.length + 3] = (byte) (checkSum & 0x000000FF);
         break;
      }
      return Image.createImage(iptr, 0, iptr.length);

   }

   private static void buildCrcTable() {

      GameCanvas.crcTable = new int[256];
      // init the table
      for (int i = 0; i < 256; i++) {
         int c = i;
         for (int k = 0; k < 8; k++) {
            // 0xedb88320 is the reflected CRC-32 polynomial used by PNG and zip. Each entry is the
            // remainder of one byte after eight shift steps.
            c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
         }
         crcTable[i] = c;
      }
   }

   /***
    * Computes the 32-bit CRC of a byte range.
    * <p>Used for the checksum of the PLTE chunk.</p>
    * @param data - Bytes to check.
    * @param offset - Zero based pointer to the start of the data.
    * @param length - Length of the data moving forward in the buffer.
    * @return The crc32 code.
    */
   public static int crc32(byte[] data, int offset, int length) {
      // The table is built on first use and dropped at the end of refreshImages, so it only takes
      // memory while images are being loaded.
      if (crcTable == null) {
         System.out.println("build crc table");
         buildCrcTable();
      }

      // Starts with all bits set and inverts the result, as standard CRC-32 does.
      int c = 0xffffffff;
      int n = length;
      while (--n >= 0) {
         // The low byte of the running value, xor the next data byte, selects the table entry.
         c = GameCanvas.crcTable[(c ^ data[offset++]) & 0xff] ^ (c >>> 8);
      }
      return ~c;
   }

   /***
    * Refreshes the image cache. 
    * <p>This function will clean up images not being used and load those 
    * specified in the read only image buffer list.</p>
    * @param refreshImagesList - The Read only image buffer list.
    */
   public final void refreshImages(int[] refreshImagesList) throws Exception, Error {

      // While loading is true, paint skips drawContent and shows the last buffer contents;
      // serviceRepaints lets a pending paint finish first.
      GameCanvas.loading = true;
      this.serviceRepaints();
      // clean up images that we might not need.
      boolean removeImage = false;
      // Drops every loaded image whose index is not in the list, so memory is freed before new
      // images are loaded.
      for (int i = 0; i < GameCanvas.images.length; ++i) {
         if (GameCanvas.images[i] != null) {
            removeImage = true;
            // do we need to keep this image
            for (int n = 0; n < refreshImagesList.length; ++n) {
               if (i == refreshImagesList[n]) {
                  removeImage = false;
                  break;
               }
            }
            // clean up the image not being used.
            if (removeImage) {
               GameCanvas.images[i] = null;
            }
         }
      }
      // garbage collector
      System.gc();
      // do we need to load
      try {
         for (int n = 0; n < refreshImagesList.length; ++n) {
            // An index outside the image array throws; the finally block still clears the loading
            // flag.
            if (GameCanvas.images[refreshImagesList[n]] == null) {
               loadImage(refreshImagesList[n]);
            }
         }
      } finally {
         GameCanvas.loading = false;
      }
      // Reached only when every load succeeded; after an exception the CRC table is kept.
      crcTable = null;

   }

   private static int getImageType(int index) {
      // Index 0 is always reported as raw, without reading its stored type.
      if (index > 0) {
         return imageOffsets[index][0];
      } else {
         return 0;
      }
   }

   private static int getImageOffset(int index) {

      if (index > 0) {
         // An entry starts where the previous one ends; with stored ends 100, 140, 200, entry 1
         // starts at 100 and is 40 bytes long.
         return imageOffsets[index - 1][1];
      } else {
         return 0;
      }
   }

   private static int getImageLength(int index) {

      if (index > 0) {
         return imageOffsets[index][1] - imageOffsets[index - 1][1];
      } else {
         return imageOffsets[index][1];
      }
   }

   private static int readUInt24(InputStream is) {

      int value = 0;
      try {
         // Java evaluates the reads left to right, so the first byte is the lowest; bytes 0x10
         // 0x27 0x00 give 10000. At end of stream each read returns -1, and the result is then -1.
         value = (is.read() | (is.read() << 8) | (is.read() << 16));
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return value;
   }

   /***
    * Splits a string into an array of strings.
    * <p>The string is split at the divider boundary.</p>
    * @param text     String to split.
    * @param divider  The divider character(s).
    * @return An array of strings.
    */
   public static String[] splitString(String text, String divider) {

      Vector v = new Vector();
      int dl;
      // fill vector with strings
      while ((dl = text.indexOf(divider)) >= 0 && text.length() > 0) {
         v.addElement(text.substring(0, dl));
         text = text.substring(dl + divider.length(), text.length());
      }
      // the last piece, when no divider ends the text
      if (text.length() > 0)
         v.addElement(text);
      // copy vector to array
      String[] rs = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
         rs[i] = (String) v.elementAt(i);
      }
      // return result
      return rs;
   }

   /***
    * Records an entry in the record store.
    * @param recordStoreName Name of the record store.
    * @param data Data to be stored.
    * @param writeOffset Start pointer to the data.
    * @param writeBytes  Length of data from offset.
    * @return Record id.
    */
   public static int addRecord(String recordStoreName, byte[] data, int writeOffset, int writeBytes) throws Exception {

      int retVal = 0;
      RecordStore rs = null;

      // Opens without creating, so a missing store throws out of this method.
      rs = RecordStore.openRecordStore(recordStoreName, false);
      try {
         retVal = rs.addRecord(data, writeOffset, writeBytes);
      } finally {
         rs.closeRecordStore();
      }

      return retVal;
   }

   /***
    * Update a single record entry in the record store.
    * <p>Will throw an exception if the record does not exist.</p>
    * @param recordStoreName - Name of the record store.
    * @param data - Data to be saved.
    * @param writeOffset - Start pointer to the data.
    * @param writeBytes  Length of data from the zero based offset.
    * @param recordId  The record entry to write to.
    * @return Always true.
    */
   public static boolean setRecord(String recordStoreName, byte[] data, int writeOffset, int writeBytes, int recordId)
         throws Exception {

      boolean retVal = false;
      RecordStore rs = null;

      // open the database
      rs = RecordStore.openRecordStore(recordStoreName, false);
      try {
         rs.setRecord(recordId, data, writeOffset, writeBytes);
      } finally {
         // close the database
         rs.closeRecordStore();
      }
      rs = null;

      // Failures are thrown, so the result is true whenever the method returns.
      retVal = true;
      // return result
      return retVal;
   }

   /***
    * Get the record data from a single record.
    * @param recordStoreName - Name of the record store.
    * @param recordIndex  Record id to look for.
    * @return Data found in record store, or an empty array on failure.
    */
   public static byte[] getRecord(String recordStoreName, int recordIndex) throws Exception {

      byte[] data = null;
      byte[] bytes = null;
      RecordStore rs = null;

      // Any failure, whether a missing store or a missing record, gives an empty array, so callers
      // cannot tell these apart.
      try {
         // open the record store
         rs = RecordStore.openRecordStore(recordStoreName, false);
         // read the record
         data = rs.getRecord(recordIndex);
         rs.closeRecordStore();
         rs = null;
         bytes = data;

      } catch (Exception e) {
         if (rs != null) {
            rs.closeRecordStore();
         }
         data = null;
         bytes = new byte[0];
      }

      return bytes;
   }

   /***
    * Create a new record store.
    * @param recordStoreName - Name of the record store.
    */
   public static void createRecordStore(String recordStoreName) throws Exception {

      RecordStore rs;

      rs = RecordStore.openRecordStore(recordStoreName, true);

      rs.closeRecordStore();

   }

   /***
    * Checks the record store status.
    * @param recordStoreName - Name of the record store.
    * @return Returns true if the store exists.
    */
   public static boolean recordStoreExists(String recordStoreName) throws Exception {

      RecordStore rs = null;

      try {
         // open the record store without creating it
         rs = RecordStore.openRecordStore(recordStoreName, false);
         rs.closeRecordStore();
         rs = null;
         return true;
      } catch (Exception e) {
         if (rs != null) {
            rs.closeRecordStore();
         }
         // Any exception while opening counts as a missing store.
         return false;
      }
   }

   public static byte[] readRecordOrEmpty(String filename, int index) {
      byte[] cs;
      try {
         if (recordStoreExists(filename) == true) {
            // Takes a zero based index, while record ids start at 1, so index 0 reads record 1.
            cs = getRecord(filename, index + 1);
            return cs;
         }
      } catch (Exception e) {
      }
      return new byte[0];
   }

   public static void writeSaveData(String savefilename, int index, byte[] data) throws Exception {

      // if the file does not exist - create one at this time
      if (recordStoreExists(savefilename) == false) {
         // A new store gets index + 1 one-byte placeholders, so ids 1 to index + 1 exist; index 2
         // creates records 1, 2 and 3, and record 3 is then overwritten.
         createRecordStore(savefilename);

         // fill the records up to the index with placeholder data
         for (int l = 0; l < index + 1; l++) {
            addRecord(savefilename, new byte[] { 1 }, 0, 1);
         }
      } else {
         // Does the correct record exist? If not, fill the intermediate
         // records with data
         for (int l = 0; l < index + 1; l++) {
            // Each id that cannot be read appends one record, which takes the next free id. Ids
            // line up with index + 1 only while no record has been deleted.
            if (getRecord(savefilename, l + 1).length == 0) {
               addRecord(savefilename, new byte[] { 1 }, 0, 1);
            }
         }
      }

      // check, that there is not something saved at this index: if something
      // exists, the call of addRecord leads to an exception, so use setRecord
      byte[] tmp = getRecord(savefilename, index + 1);
      // An empty result means the record could not be read, so the data is appended instead of
      // set.
      if (tmp.length == 0)
         addRecord(savefilename, data, 0, data.length);
      else
         setRecord(savefilename, data, 0, data.length, index + 1);
   }

   /***
    * Reads a resource into a byte array.
    * @param name - Resource name.
    * @return The resource contents.
    */
   public static byte[] readResource(String name) throws IOException {
      InputStream is = new Object().getClass().getResourceAsStream(name);
      ByteArrayOutputStream contents = new ByteArrayOutputStream();
      try {
         byte[] buffer = new byte[1024];
         int n;
         // Stops at end of stream, where read returns -1.
         while ((n = is.read(buffer)) > 0)
            contents.write(buffer, 0, n);
      } finally {
         is.close();
      }
      return contents.toByteArray();
   }

}
