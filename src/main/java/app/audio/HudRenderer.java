/*
 * Draws the in-race heads-up display with MIDP Graphics, along with the overlay panel used for
 * pause, result, reward and lap-record screens. The constructor loads every image into packed ARGB
 * buffers that carry their width and height in the last two slots, and cuts a digit font into
 * per-glyph images. setMode fills the header, message and menu strings for an overlay mode.
 * selectPrevious, selectNext and currentItem then move through and read that menu. drawHud is
 * called once per frame and draws the top bars, position strip, rev and boost gauges, lap box,
 * announcement and, in overlay modes, the panel. release drops every reference once the renderer
 * is no longer used.
 */
package app.audio;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameMidlet;

public final class HudRenderer
{
   private GameMidlet midlet;
   private RaceScreen race;

   /**
    * Each character's index in this string is the index of its glyph in digitGlyphs and
    * glyphOffsets.
    */
   private String glyphOrder;

   private Image revCounterImage;
   private Image[] digitGlyphs;

   private String[] menuItems;
   private String[] messageLines;
   private String headerText;

   /**
    * Initialised as the object is built, before the constructor body runs, so the lap caption is
    * looked up once.
    */
   private final String lapLabel = Text.get(Text.HUD_LAP);

   /**
    * Holds x offsets into the digit font atlas; glyph i spans glyphOffsets[i] to
    * glyphOffsets[i+1], so there is one fewer glyph than entries.
    */
   private int[] glyphOffsets;
   /**
    * Each of these int[] buffers holds width*height ARGB pixels followed by the width and then the
    * height, which widthOf and heightOf read back.
    */
   private int[] revCounterPixels;
   private int[] nosPixels;
   private int[] topBarPixels;
   private int[] lapBoxPixels;
   private int[] markerPixels;
   private int[] markerAiPixels;
   private int[] overlayPixels;
   private int[] feRightPixels;
   private int[] feLeftPixels;
   /**
    * Holds one progress value per racer, indexed by race position minus one; the player sits at
    * slot-1.
    */
   private int[] positionBuffer;
   private int[] trackBarPixels;

   private int screenWidth;
   private int screenHeight;
   private int glyphHeight;
   private int panelWidth;
   private int panelHeight;
   private int menuItemWidth;
   /**
    * Overlay mode last passed to setMode; modes 5, 6, 11, 12 and 13 show the panel.
    */
   private int mode;
   private int selectedIndex;
   /**
    * Highest player progress seen so far, so the player's marker on the strip never moves
    * backwards.
    */
   private int maxPosition;
   private int trackHeight;
   private int trackTop;
   private int topBarWidth;
   private int extraBarWidth;

   /**
    * The needle constants are fixed-point values: the gain is the needle length in pixels, and the
    * base and step set where the sweep starts and how far it turns as the input grows.
    */
   private static final int needleGain = FixedMath.toFixed(26);
   private static final int needleGainAlt = FixedMath.toFixed(11);
   private static final int needleAngleBase = FixedMath.toFixed(210);
   private static final int needleAngleStep = FixedMath.toFixed(240);
   private static final int needleAngleBaseAlt = FixedMath.toFixed(225);
   private static final int needleAngleStepAlt = FixedMath.toFixed(270);

   /**
    * Stores race before loadAssets runs, because buildRevCounter reads race.raceType to choose the
    * gauge artwork.
    */
   public HudRenderer(GameMidlet midlet, RaceScreen race, int width, int height)
      { this.midlet = midlet;
      this.race = race;
      this.screenWidth = width;
      this.screenHeight = height;
      // Sized for carCount+1 entries, which is the player plus every other car.
      positionBuffer = new int[this.race.carCount + 1];
      maxPosition = 0;
      panelWidth = width * 9 / 10;
      panelHeight = height * 3 / 4;
      loadAssets();
   }

   /**
    * Clears the previous strings first, so any mode not listed in the switch ends with no header,
    * message or menu.
    */
   public final void setMode(int mode)
       /*< Configure messages and menu items for overlay modes */
   {
      menuItems = null;
      headerText = null;
      messageLines = null;

      switch (mode)
      { case 5:
            headerText = Text.get(Text.PAUSED);

            // In hard mode the restart entry is left out, so the menu offers only resume and quit.
            if (race.hardMode)
            { menuItems = new String[] { Text.get(Text.MENU_RESUME), Text.get(Text.MENU_QUIT) };
            } else
            { menuItems = new String[] { Text.get(Text.MENU_RESUME), Text.get(Text.MENU_RESTART), Text.get(Text.MENU_QUIT) };
            }

            break;

         case 6:
            // Lines are wrapped to the panel width less 20 pixels, which leaves a margin on both
            // sides of the centred text.
            messageLines = Text.wrapText(modeLabel(race.finishMode), panelWidth - 20, false);
            if (race.hardMode)
            { menuItems = new String[] { Text.get(Text.MENU_QUIT) };
            } else
            { menuItems = new String[] { Text.get(Text.MENU_RESTART), Text.get(Text.MENU_QUIT) };
            }
            break;

         case 11:
            messageLines = Text.wrapText(modeLabel(race.finishMode), panelWidth - 20, false);
            // When finishMode is 8 no menu is built, so this result panel shows only its message.
            if ((race.finishMode != 8))
            { menuItems = new String[] { Text.get(Text.MENU_RESTART), Text.get(Text.MENU_QUIT) };
            }
            break;

         case 12:
            // The reward text goes into menuItems rather than messageLines, so drawHud case 12
            // lists it as plain centred lines with no highlight. A reward code outside 0 to 4
            // leaves the panel empty.
            switch (race.reward)
            { case 0:
                  Text.args[0] = Text.formatAmount(midlet.saveData.prizeOf(race.raceId));
                  menuItems = Text.wrapText(
                        Text.format(Text.get(Text.REWARD_PRIZE), Text.args),
                        panelWidth - 20, false);
                  break;
               case 1:
                  Text.args[0] = GameState.typeName(midlet.saveData.typeOpened(race.raceId));
                  menuItems = Text.wrapText(
                        Text.format(Text.get(Text.REWARD_RACE_TYPE), Text.args),
                        panelWidth - 20, false);
                  break;
               case 2:
                  Text.args[0] = (midlet.saveData.describeSlot(race.raceId));
                  menuItems = Text.wrapText(
                        Text.format(Text.get(Text.REWARD_TRACK), Text.args),
                        panelWidth - 20, false);
                  break;
               case 3:
                  Text.args[0] = GameState.groupName(midlet.saveData.bonusTarget(race.raceId));
                  menuItems = Text.wrapText(
                        Text.format(Text.get(Text.REWARD_CREW), Text.args),
                        panelWidth - 20, false);
                  break;
               case 4:
                  Text.args[0] = GameState.carName(midlet.saveData.refineTarget(race.raceId));
                  menuItems = Text.wrapText(
                        Text.format(Text.get(Text.REWARD_CAR), Text.args),
                        panelWidth - 20, false);
                  break;
               default: break;
            }
            break;

         case 13:
         {
            // The race's area, track and direction numbers start at 1, and subtracting one gives
            // the zero-based indexes of the stored record table.
            if (midlet.saveData.isLapRecord(
                     race.areaId - 1,
                     race.trackId - 1,
                     race.getDirection() - 1,
                     race.getBestLap()))
            { midlet.saveData.setLapRecord(race.areaId - 1, race.trackId - 1, race.getDirection() - 1, race.getBestLap());
               Text.args[0] = Text.formatTime(race.getBestLap());
               messageLines = Text.wrapText(Text.format(Text.get(Text.NEW_RECORD), Text.args), panelWidth - 20, false);
            } else
            { int needed = race.getBestLap() - midlet.saveData.getLapRecord(race.areaId - 1, race.trackId - 1, race.getDirection() - 1);
               Text.args[0] = Text.formatTime(needed);
               messageLines = Text.wrapText(Text.format(Text.get(Text.SLOWER_THAN_RECORD), Text.args), panelWidth - 20, false);
            }

            menuItems = new String[] { Text.get(Text.MENU_RESTART), Text.get(Text.MENU_QUIT) };
            break;
         }
      }

      // Finds the widest menu label. The highlight bar in drawHud uses this width plus 3 pixels of
      // padding on each side.
      if (menuItems != null)
      {  /*< Compute widest menu item width */

         menuItemWidth = -1;

         for (int index = 0; index < menuItems.length; index++)
         {
            if (Text.stringWidth(menuItems[index]) > menuItemWidth)
            {
               menuItemWidth = Text.stringWidth(menuItems[index]);
            }
         }

         menuItemWidth += 6;
      }

      {  /*< Remember the mode and highlight the first menu entry */
         // The highlight always starts on the first entry, whatever was selected in the previous
         // mode.
         this.mode = mode;
         selectedIndex = 0;
      }
   }

   /**
    * Zeroes the stored progress values and maxPosition, so the player's marker can start again
    * from the bottom of the strip.
    */
   public final void resetPositions()
   {
      if (positionBuffer != null)
      {
         for (int i = 0; i < positionBuffer.length; i++)
         {
            positionBuffer[i] = 0;
         }
      }

      maxPosition = 0;
   }

   private void loadAssets()
       /*< Load HUD images and build digit font cache */
   {
      try
      {

         Image digitalFont = Text.loadImage("/hud_digitalfont.png");


         // The second argument becomes the alpha byte of every visible pixel: 153 is 0x99 and 204
         // is 0xCC.
         lapBoxPixels = loadPixels("/hud_lapbox.png", 153);



         markerPixels = loadPixels("/marker.png", 153);


         markerAiPixels = loadPixels("/marker_ai.png", 153);


         nosPixels = loadPixels("/hud_nos.png", 153);


         // Must run after race is set, since it branches on the race type.
         revCounterPixels = buildRevCounter();


         revCounterImage = Text.loadImage("/hud_revcountermiddle.png");


         feRightPixels = loadPixels("/fe_right.png", 204);


         feLeftPixels = loadPixels("/fe_left.png", 204);

          /*< Derive bar widths from label text */

         topBarWidth = Text.stringWidth(
               Text.get(Text.HUD_TIME) +
               " 888:88") + 6;

         // The bar is sized to fit the time caption followed by the widest sample time, but is
         // capped at half the screen so the left and right bars never overlap.
         if (topBarWidth > screenWidth >> 1)
         {
            topBarWidth = screenWidth / 2;
         }

         int timeBoxWidth = 6 + Text.stringWidth(
               Text.get(Text.HUD_BEST) + " 888:88");

         // The best-time label can be wider than the bar. Its shortfall is kept so drawHud can
         // widen the second row on the right.
         if (topBarWidth < timeBoxWidth)
         {
            extraBarWidth = timeBoxWidth - topBarWidth;
         } else
         {
            extraBarWidth = 0;
         }

         // Solid colour strip 14 pixels high; drawHud draws it at both top corners.
         topBarPixels = createPixels(0x20219B, topBarWidth, 14, 114);

         // A single row as wide as the screen. The panel and bottom bar are filled by drawing this
         // row once for each line.
         overlayPixels = createPixels(0x696969, screenWidth, 1, 204);

         trackTop = 22;

         /*< Compute available vertical space for position strip */
         trackHeight = screenHeight - trackTop - heightOf(lapBoxPixels) - 3 - 5;

         // The strip's height fills the space from just under the top bars (trackTop 22) down to 8
         // pixels above the lap box.
         trackBarPixels = createPixels(0xFFFFFF, 3, trackHeight, 204);

         String[] positionLines = Text.readLines("/digitalfontpositions.txt");

         // The text file gives one atlas x offset per line and is parsed as decimal integers.
         glyphOffsets = new int[positionLines.length];

         for (int i = 0; i < glyphOffsets.length; i++)
         {
            glyphOffsets[i] = Integer.parseInt(positionLines[i]);
         }

         glyphOrder = Text.readLines("/digitalfontlanguage.txt")[0];

          /*< Extract glyph images from digital font atlas */
         int[] glyphPixels = null;
         // With n offsets there are n-1 glyphs. For example, offsets 0, 5 and 11 give glyph widths
         // of 5 and 6.
         digitGlyphs = new Image[glyphOffsets.length - 1];

         glyphHeight = digitalFont.getHeight();

         for (int i = 0; i < digitGlyphs.length; i++)
         {
            // Copies each glyph's column range out of the atlas into its own image, keeping the
            // atlas alpha.
            int glyphW = glyphOffsets[i + 1] - glyphOffsets[i];
            glyphPixels = new int[glyphHeight * glyphW];

            digitalFont.getRGB(glyphPixels, 0, glyphW, glyphOffsets[i], 0, glyphW, glyphHeight);
            digitGlyphs[i] = Image.createRGBImage(glyphPixels, glyphW, glyphHeight, true);
         }
      } catch (IOException e)
      {
      }
   }

   /**
    * Wraps from the first entry to the last. It does nothing when no menu is shown.
    */
   public final void selectPrevious()
   {
      if (menuItems != null)
      {
         selectedIndex--;

         if (selectedIndex < 0)
         {
            selectedIndex = menuItems.length - 1;
         }
      }
   }

   /**
    * Wraps from the last entry back to the first. It does nothing when no menu is shown.
    */
   public final void selectNext()
   {
      if (menuItems != null)
      {
         selectedIndex++;

         if (selectedIndex >= menuItems.length)
         {
            selectedIndex = 0;
         }
      }
   }


   /**
    * Layers are drawn in order: top bars, position strip, gauges, lap box, announcement, then the
    * panel. The panel and its menu therefore cover everything drawn before them.
    */
   public final void drawHud(Graphics graphics,
      int position, int total,
      String lapFraction, String timeText,
      int revPct, int revFrac,
      int laps, int maxLaps,
      boolean shortSpeed, int boostPct,
      String announcement, int announcementColor,
      boolean leftFlag, boolean rightFlag, int gear,
      boolean compactMode)
   {
      int i;

      int barWidth = widthOf(topBarPixels);
      int barContent = 0;

      // The left bar is drawn from x 0. Its 2-pixel black top and bottom edges span topBarWidth.
      graphics.drawRGB(
            /* Whole pixel buffer */
            topBarPixels,
            /* Offset */
            0,
            /* Scan length */
            barWidth,
            /* Top-left corner */
            0, 0,
            /* Width and height */
            barWidth, 14,
            /* Process alpha */
            true);

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, this.topBarWidth, 2);
      graphics.fillRect(0, 14 - 2, this.topBarWidth, 2);

      // Anchor 20 is TOP|LEFT, so the position caption starts at the left edge, since barContent
      // is still 0 here.
      Text.drawText(graphics, Text.get(Text.HUD_POSITION) + " " + position + "/" + total, barContent, 1, 20);

      graphics.drawRGB(
            /* Whole pixel buffer */
            topBarPixels,
            /* Offset, scan length */
            0, barWidth,
            /* Top-left corner */
            screenWidth - barWidth, 0,
            /* Width and height */
            barWidth, 14,
            /* Process alpha */
            true);

      graphics.setColor(0x000000);
      graphics.fillRect(screenWidth - this.topBarWidth, 0, this.topBarWidth, 2);
      graphics.fillRect(screenWidth - this.topBarWidth, 14 - 2, this.topBarWidth, 2);

      // Anchor 24 is TOP|RIGHT, which right-aligns the time caption against the screen edge.
      Text.drawText(graphics, Text.get(Text.HUD_TIME) + " " + lapFraction, screenWidth - barContent, 1, 24);

      if (race.raceType == 2)
       /*< Draw second box with the time text */
      {
         // The second row is widened to the left by the label shortfall, but by no more than one
         // bar width. barContent then becomes the full width of the row, used for its black edges.
         int min = Math.min(extraBarWidth, barWidth);
         barContent = barWidth + min;

         graphics.drawRGB(
               /* Whole pixel buffer */
               topBarPixels,
               /* Offset, scan length */
               0, barWidth,
               /* Top-left corner */
               screenWidth - barWidth,
               14,
               /* Width and height */
               barWidth, 14,
               /* Process alpha */
               true);

         if (extraBarWidth > 0)
         {
            graphics.drawRGB(
                  /* Whole pixel buffer */
                  topBarPixels,
                  /* Offset, scan length */
                  0, barWidth,
                  /* Top-left corner */
                  screenWidth - barWidth - min,
                  14,
                  /* Width and height */
                  min, 14,
                  /* Process alpha */
                  true);
         }

         graphics.setColor(0x000000);
         graphics.fillRect(screenWidth - barContent, 14, barContent, 2);
         graphics.fillRect(screenWidth - barContent, 14 + 14 - 2, barContent, 2);

         // Drawn right-aligned one pixel below the top of the second row, at y 15.
         Text.drawText(graphics, Text.get(Text.HUD_BEST) + " " + timeText, screenWidth, 14 + 1, 24);
      }

      drawPositions(graphics, position);

      /*< Draw tachometer background and digital speed display */
      int revW = widthOf(revCounterPixels);
      int revH = heightOf(revCounterPixels);

      graphics.drawRGB(
            /* Whole pixel buffer */
            revCounterPixels,
            /* Offset, scan length */
            0, revW,
            /* Top-left corner */
            screenWidth - revW,
            screenHeight - revH,
            /* Width and height */
            revW, revH,
            /* Process alpha */
            true);

      // Uses the digit font, with anchor 17 (TOP|HCENTER) on the gauge's centre line, 43 pixels
      // below its top.
      drawText(graphics, Integer.toString(revPct), screenWidth - revW / 2, screenHeight - revH + 43, 17);

      if (gear != -1)
      {
         // Anchor 40 is BOTTOM|RIGHT at the gauge's top edge, so the gear caption sits just above
         // the gauge.
         Text.drawText(graphics, Text.get(Text.HUD_GEAR) + gear, screenWidth - 3, screenHeight - revH, 40);
      }

      /*< Draw needle and tachometer middle image */
      i = FixedMath.toInt(FixedMath.mulFixed(needleGain, FixedMath.sinFixed(needleAngleBase + FixedMath.mulFixed(revFrac, needleAngleStep), true)));
      // The needle tip is offset by gain times sin in x and gain times cos in y. The y term is
      // subtracted because screen y grows downwards.
      int j = FixedMath.toInt(FixedMath.mulFixed(needleGain, FixedMath.cosFixed(needleAngleBase + FixedMath.mulFixed(revFrac, needleAngleStep), true)));
      graphics.setColor(0xFF0000);
      graphics.drawLine(screenWidth - revW / 2, screenHeight - revH / 2, screenWidth - revW / 2 + i, screenHeight - revH / 2 - j);
      // Anchor 3 is HCENTER|VCENTER, so the hub image covers the needle's base at the gauge
      // centre.
      graphics.drawImage(revCounterImage, screenWidth - revW / 2, screenHeight - revH / 2, 3);
      int nosW = revW;

      /*< Draw NOS gauge if speed boost is available */
      if (shortSpeed)
      {
         int nosWidth = widthOf(nosPixels), nosHeight = heightOf(nosPixels);
         // The boost gauge sits directly left of the rev gauge, aligned to the bottom, and reuses
         // the rev hub image.
         graphics.drawRGB(nosPixels, 0, nosWidth, screenWidth - nosWidth - nosW, screenHeight - nosHeight, nosWidth, nosHeight, true);
         i = FixedMath.toInt(FixedMath.mulFixed(needleGainAlt, FixedMath.sinFixed(needleAngleBaseAlt + FixedMath.mulFixed(boostPct, needleAngleStepAlt), true)));
         j = FixedMath.toInt(FixedMath.mulFixed(needleGainAlt, FixedMath.cosFixed(needleAngleBaseAlt + FixedMath.mulFixed(boostPct, needleAngleStepAlt), true)));
         graphics.setColor(0xFF0000);
         graphics.drawLine(screenWidth - nosW - nosWidth / 2, screenHeight - nosHeight / 2, screenWidth - nosW - nosWidth / 2 + i, screenHeight - nosHeight / 2 - j);
         graphics.drawImage(revCounterImage, screenWidth - nosW - nosWidth / 2, screenHeight - nosHeight / 2, 3);
      }

      /*< Draw lap label at bottom-left of screen */
      int lapW = widthOf(lapBoxPixels);
      int lapH = heightOf(lapBoxPixels);

      graphics.drawRGB(
            /* Whole pixel buffer */
            lapBoxPixels,
            /* Offset, scan length */
            0, lapW,
            /* Top-left corner */
            0,
            screenHeight - lapH,
            /* Width and height */
            lapW, lapH,
            /* Process alpha */
            true);

      // A caption wider than the lap box is left-aligned from x 0 instead of centred, so it is not
      // cut off on the left.
      if (Text.stringWidth(lapLabel) > lapW)
      {
         Text.drawText(graphics, lapLabel, 0, screenHeight - 3, 36);
      } else
      {
         Text.drawText(graphics, lapLabel, lapW / 2, screenHeight - 3, 33); // 33 = Graphics.BOTTOM | Graphics.HCENTER
      }
      // The lap count uses the digit font, centred on the box, 6 pixels below its top.
      drawText(graphics, laps + "/" + maxLaps, lapW / 2, screenHeight - heightOf(lapBoxPixels) + 6, 17);

      int messageRelY = 60;

      if (race.raceType == 2)
      {
         // Moves the message down to clear the second top row, which exists only in this race
         // type.
         messageRelY += 10;
      }

      /*< Draw gameplay message */
      if (announcement != null && announcement.length() > 0)
      {
         Text.drawText(graphics, announcement, screenWidth / 2, messageRelY, 1, announcementColor, 17);
      }
      int feW = widthOf(feLeftPixels), feH = heightOf(feLeftPixels);

      if (leftFlag)
      {
         // The flag images are drawn centred with their bottom edge on the message's y, so they
         // sit just above the message.
         graphics.drawRGB(feLeftPixels, 0, feW, screenWidth / 2 - feW / 2, messageRelY - feH, feW, feH, true);
      }

      if (rightFlag)
      {
         graphics.drawRGB(feRightPixels, 0, feW, screenWidth / 2 - feW / 2, messageRelY - feH, feW, feH, true);
      }

      if (hasPanel())
       /*< Draw menu overlay box with border and soft keys */
      {
         // For example, on a 240x320 screen the panel is 216x240, starting at x 12 and y 40.
         int panelX = screenWidth / 2 - panelWidth / 2;
         j = screenHeight / 2 - panelHeight / 2;

         i = 0;
         // Fills the panel one row at a time from the one-row overlay buffer, which is wide enough
         // because the panel is 90% of the screen width.
         while (i < panelHeight)
          /*< Draw gray overlay background using row strips */
         {
            graphics.drawRGB(
                  /* Whole pixel buffer */
                  overlayPixels,
                  0, panelWidth, panelX, j + i++, panelWidth, 1, true);
         }
         graphics.setColor(0xFFFFFF);
         graphics.drawRect(panelX, j, panelWidth, panelHeight);
         barContent = screenWidth / 2;
         // After this, barContent holds the screen's centre x, used to centre the header, messages
         // and menu.
         drawBottomBar(graphics, compactMode);
         /*< Draw soft-key labels in bottom bar */
      }

      /*< Measure total height of message and menu items */
      i = 0;
      // Adds up the block's height so it can be centred in the panel. For example, 2 message lines
      // and 2 menu items with a line height of 10 give 20 + 16 + 26 = 62; in a 240 high panel the
      // block then starts 89 pixels below the panel top.
      if (messageLines != null)
      {
         i += messageLines.length * Text.lineHeight();

         if (menuItems != null)
         {
            i += 6 + Text.lineHeight();
         }
      }

      if (menuItems != null)
      {
         i += menuItems.length * (3 + Text.lineHeight());
      }

      /*< Center message and menu vertically in the panel */
      j = j + (panelHeight - i) / 2;

      if (headerText != null)
      {
         i = screenHeight / 2 - panelHeight / 2 + 3;

         // The header is pinned 3 pixels below the panel top, separate from the centred block.
         Text.drawText(graphics, headerText, barContent, i, 1, 0xFF0000, 17);
      }

      if (messageLines != null)
      {
         for (i = 0; i < messageLines.length; i++)
         {
            Text.drawText(graphics, messageLines[i], barContent, j, 1, 0xFFFFFF, 17);
            j += Text.lineHeight();
         }

         j += 6 + Text.lineHeight();
      }

      /*< Draw menu item list with the selected item highlighted */
      switch (mode)
      {
         case 5:
         case 6:
         case 11:
         case 13:
            if (menuItems != null)
            {
               for (i = 0; i < menuItems.length; i++)
               {
                  // The selected entry gets a yellow bar one menu width wide and its text in
                  // orange; the other entries are drawn in white.
                  if (i == selectedIndex)
                  {
                     graphics.setColor(0xFFE111);
                     graphics.fillRect(barContent - menuItemWidth / 2, j, menuItemWidth, Text.lineHeight() + 2);
                  }

                  Text.drawText(graphics, menuItems[i], barContent, j, 1, (i == selectedIndex) ? 0xFF7F00 : 0xFFFFFF, 17);
                  j += 3 + Text.lineHeight();
               }
            }
            break;

         // Reward lines are listed without a selection highlight.
         case 12:
            if (menuItems != null)
            {
               for (i = 0; i < menuItems.length; i++)
               {
                  Text.drawText(graphics, menuItems[i], barContent, j, 1, 0xFFFFFF, 17);
                  j += 3 + Text.lineHeight();
               }
            }
            break;

         default:
            break;
      }
   }

// Image copy.
private static int[] loadPixels(String path, int alphaPrefix) throws IOException
   {
      // The buffer is two ints longer than the image, to hold the width and height after the
      // pixels.
      Image image = Text.loadImage(path);
      int[] pixels = new int[image.getWidth() * image.getHeight() + 2];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      for (int i = 0; i < pixels.length - 2; i++)
      {
         // Only fully transparent pixels keep an alpha of zero; every other pixel has its alpha
         // replaced by alphaPrefix and keeps its RGB.
         if ((pixels[i] >> 24) != 0)
         {
            pixels[i] = alphaPrefix << 24 | (0x00ffffff & pixels[i]);
         }
      }

      pixels[pixels.length - 2] = image.getWidth();
      pixels[pixels.length - 1] = image.getHeight();

      System.gc();

      return pixels;
   }

   /**
    * Builds a solid block in the same layout as loadPixels: every pixel has the given colour and
    * alpha, followed by the width and height.
    */
   public static int[] createPixels(int color, int width, int height, int alphaPrefix)
   {
      int[] pixels = new int[width * height + 2];

      for (int i = 0; i < pixels.length - 2; i++)
      {
         pixels[i] = alphaPrefix << 24 | (0x00ffffff & color);
      }

      pixels[pixels.length - 2] = width;
      pixels[pixels.length - 1] = height;

      return pixels;
   }

   /**
    * Only valid for buffers built by loadPixels, createPixels or buildRevCounter, whose
    * second-last slot holds the width.
    */
   public static int widthOf(int[] pixels)
   {
      return pixels[pixels.length - 2];
   }

   private static int heightOf(int[] pixels)
   {
      return pixels[pixels.length - 1];
   }

   /**
    * Draws with the cut digit glyphs, handling the Graphics anchor bits itself: 4 is LEFT, 8 is
    * RIGHT, and no horizontal bit means centred. 16 is TOP, 32 is BOTTOM, and no vertical bit
    * means centred on glyphHeight.
    */
   private void drawText(Graphics graphics, String text, int x, int y, int anchor)
   {
      int drawX;
      int drawY;
      char chr;
      int chrIdx;


      // For example, with glyph widths 5 and 6, "12" measures 6+7 = 13. With anchor 17 at x 100 it
      // starts at 100-6 = 94.
      if ((anchor & 4) > 0)
       /*< Draw string with the digital font glyphs */
      {
         drawX = x;
      } else if ((anchor & 8) > 0)
      {
         drawX = x - textWidth(text);
      } else
      {
         drawX = x - textWidth(text) / 2;
      }

      if ((anchor & 16) > 0)
      {
         drawY = y;
      } else if ((anchor & 32) > 0)
      {
         drawY = y - glyphHeight;
      } else
      {
         drawY = y - glyphHeight / 2;
      }

      int width = 0;


      // Characters missing from glyphOrder draw nothing but still advance by the 1-pixel gap.
      for (int i = 0; i < text.length(); i++)
      {
         chr = text.charAt(i);

         width = glyphWidth(chr);

         if ((chrIdx = glyphOrder.indexOf(chr)) != -1)
         {
            graphics.drawImage(digitGlyphs[chrIdx], drawX, drawY, 20);
         }

         drawX += width + 1;
      }
   }

   /**
    * Returns 0 for characters missing from glyphOrder. Otherwise it returns the span between
    * neighbouring atlas offsets.
    */
   private int glyphWidth(char chr)
   {
      int i;

      if ((i = glyphOrder.indexOf(chr)) == -1)
      {
         return 0;
      }

      return (short)(glyphOffsets[i + 1] - glyphOffsets[i]);
   }

   /**
    * Every character adds its glyph width plus 1 pixel, so the total includes a gap after the last
    * glyph.
    */
   private int textWidth(String text)
   {
      int x = 0;

      for (int i = 0; i < text.length(); i++)
      {
         x += glyphWidth(text.charAt(i)) + 1;
      }

      return x;
   }

   /**
    * Needs a mode with a menu; it reads menuItems without a null check.
    */
   public final String currentItem()
   {
      return menuItems[selectedIndex];
   }

   /**
    * Finish codes 1, 2, 4 and 9 get their own labels, and any other code shows the win label.
    */
   private static String modeLabel(int mode)
       /*< Map finish-mode code to its label */
   {
      switch (mode)
      { case 1:
            return Text.get(Text.RESULT_LOSE);
         case 2:
            return Text.get(Text.RESULT_OUT_OF_TIME);
         case 4:
            return Text.get(Text.RESULT_HIT_WALL);
         case 9:
            return Text.get(Text.RESULT_ELIMINATED);
         default:
            return Text.get(Text.RESULT_WIN);
      }
   }

   /**
    * Once this has run, the renderer holds no race, images or text, and none of its drawing
    * methods can be used.
    */
   public final void release()
       /*< Release all image references and run GC */
   {
      midlet = null;
      race = null;
      glyphOrder = null;
      revCounterImage = null;
      digitGlyphs = null;
      menuItems = null;
      headerText = null;
      messageLines = null;
      glyphOffsets = null;
      revCounterPixels = null;
      nosPixels = null;
      topBarPixels = null;
      lapBoxPixels = null;
      overlayPixels = null;
      feRightPixels = null;
      feLeftPixels = null;
      positionBuffer = null;
      trackBarPixels = null;
      markerPixels = null;
      markerAiPixels = null;
      System.gc();
   }

   /**
    * These are the same modes that setMode fills.
    */
   private boolean hasPanel()
   {
      return mode == 5 ||
         mode == 6 ||
         mode == 12 ||
         mode == 13 ||
         mode == 11;
   }

   /**
    * Draws a strip one line high along the bottom edge with a white rule above it. In compact mode
    * it draws a matching strip at the top and moves the select label there.
    */
   private void drawBottomBar(Graphics graphics, boolean compactMode)
   {
      int barY = screenHeight - Text.lineHeight() - 1;

      int i = 0;
      while (i < Text.lineHeight() + 1)
      {
         graphics.drawRGB(overlayPixels, 0, panelWidth,
            0, barY + i++, screenWidth, 1, true);
      }

      graphics.setColor(0xFFFFFF);
      graphics.drawLine(0, barY - 1, screenWidth, barY - 1);

      // In compact mode the select label moves to the top-left corner and the back label takes the
      // bottom-left corner.
      if (compactMode)
      {
         i = 0;
         while (i < Text.lineHeight() + 1)
         {
            graphics.drawRGB(overlayPixels, 0, panelWidth,
               0, i++, screenWidth, 1, true);
         }

         graphics.setColor(0xFFFFFF);
         graphics.drawLine(0, Text.lineHeight() + 1, screenWidth, Text.lineHeight() + 1);
      }

      String leftLabel = null;
      String rightLabel = null;

      switch (mode)
      { case 5:
            leftLabel = Text.get(Text.SOFTKEY_SELECT);
            rightLabel = Text.get(Text.SOFTKEY_BACK);
            break;

         case 6:
         case 11:
         case 12:
         case 13:
            leftLabel = Text.get(Text.SOFTKEY_SELECT);
            break;

         default:
            break;
      }

      // Mode 5 shows both select and back. The other panel modes show only select, and any other
      // mode shows no labels.
      if (compactMode)
      {
         if (leftLabel != null)
         {
            Text.drawText(graphics, leftLabel, 2, 1, 20);
         }

         if (rightLabel != null)
         {
            Text.drawText(graphics, rightLabel, 2, screenHeight - 1, 36);
         }
      } else
      {
         if (leftLabel != null)
         {
            Text.drawText(graphics, leftLabel, 2, screenHeight - 1, 36);
         }

         if (rightLabel != null)
         {
            Text.drawText(graphics, rightLabel, screenWidth - 2, screenHeight - 1, 40);
         }
      }
   }

   /**
    * slot is the player's race position, counted from 1. It must be in the range 1 to carCount+1
    * so that positionBuffer[slot-1] is in range.
    */
   private void drawPositions(Graphics graphics, int slot)
       /*< Draw the position strip with a marker per car */
   {
      int i;
      int playerX;
      int xi;
      int carX;
      int finishX;

      int carCount = race.carCount;

      int strW = widthOf(trackBarPixels), strH = trackHeight;

      graphics.drawRGB(
            /* Whole pixel buffer */
            trackBarPixels,
            /* Offset, scan length */
            0, strW,
            /* Top-left corner */
            0 + 3 + 1,
            trackTop,
            /* Width and height */
            strW, strH,
            /* Process alpha */
            true);

      {
         carX = 0;
      }

      // Every progress value is divided by this total, so the markers land on the strip as a
      // fraction of the race.
      finishX = race.getTotalDistance();
      xi = carCount + 1;
      i = 0;
      // The racer index equal to race.checkpoint (or, behind the player, one above it) takes the
      // rival's real progress. Every other car is placed at a fixed spacing from its neighbour.
      i = race.checkpoint;

      /*< Keep the player's progress from going backwards */
      if ((playerX = race.getPlayerProgress()) < maxPosition)
      {
         playerX = maxPosition;
      } else if (playerX > maxPosition)
      {
         maxPosition = playerX;
      }

      // maxPosition has already clamped this value, so it never goes down while racing.
      positionBuffer[slot - 1] = playerX;

      /*< Place the cars ahead of the player */
      for (xi = slot - 2; xi >= 0; xi--)
      {
         // Cars ahead step up by RESPAWN_DISTANCE each. For example, with the player at 1000 in
         // slot 3, index 1 gets 1000+D and index 0 gets 1000+2D, unless one of them is the rival.
         if (xi == i)
         {
            carX = race.getRivalProgress();
         } else if (xi == slot - 2)
         {
            carX = playerX + RaceScreen.RESPAWN_DISTANCE;
         } else
         {
            carX = carX + RaceScreen.RESPAWN_DISTANCE;
         }

         positionBuffer[xi] = carX;
      }

      /*< Place the cars behind the player */
      for (xi = slot; xi < carCount + 1; xi++)
      {
         // Cars behind step down by OVERTAKE_GAP from the player, or from the rival's real value
         // when the chain passes it.
         if (xi - 1 == i)
         {
            carX = race.getRivalProgress();
         } else if (xi == slot)
         {
            carX = playerX - RaceScreen.OVERTAKE_GAP;
         } else
         {
            carX = carX - RaceScreen.OVERTAKE_GAP;
         }

         positionBuffer[xi] = carX;
      }

      /*< Draw the other markers first so the player's marker is on top */
      for (i = 0; i < carCount + 1; i++)
      {
         // Other cars are drawn first, so the player's marker, drawn last, stays on top.
         if (i != slot - 1)
         {
            xi = FixedMath.divFixed(positionBuffer[i], finishX);
            drawMarker(graphics, false, trackTop, trackHeight, 1, xi);
         }
      }

      xi = FixedMath.divFixed(positionBuffer[slot - 1], finishX);
      drawMarker(graphics, true, trackTop, trackHeight, 1, xi);
   }

   /**
    * Clamps the progress to the range 0 to 4096 before scaling it by the strip height, so no
    * marker is drawn past either end.
    */
   private void drawMarker(Graphics graphics, boolean isPlayer, int top, int height, int x, int progressFixed)
   {
      if (progressFixed > 4096)
      {
         progressFixed = 4096;
      } else if (progressFixed < 0)
      {
         progressFixed = 0;
      }

      int w = widthOf(markerPixels);
      int h = heightOf(markerPixels);

      // A progress of zero puts the marker's centre at the strip bottom, and progress grows upward
      // from there.
      int y = top + height - h / 2 - FixedMath.toInt(FixedMath.mulFixed(FixedMath.toFixed(height), progressFixed));

      if (isPlayer)
      {
         graphics.drawRGB(markerPixels, 0, w, x, y, w, h, true);
      } else
      {
         graphics.drawRGB(markerAiPixels, 0, w, x, y, w, h, true);
      }
   }

   /**
    * Returns a packed buffer. For race types 1 and 7 it first draws the optimum-rev overlay onto a
    * copy of the gauge.
    */
   private int[] buildRevCounter() throws IOException
   {
      if (race.raceType != 7 && race.raceType != 1)
      {
         return loadPixels("/hud_rev.png", 153);
      }

      Image revCounter = null, revOptimal = null, composed = null;
      Graphics graphics = null;
      int[] pixels = null;

      revCounter = Text.loadImage("/hud_rev.png");
      // Mutable images made by Image.createImage are opaque, so transparency after composing has
      // to come from a colour key.
      composed = Image.createImage(revCounter.getWidth(), revCounter.getHeight());
      graphics = composed.getGraphics();
      graphics.drawImage(revCounter, 0, 0, 20);
      revOptimal = Text.loadImage("/hud_rev_optimum.png");
      // The overlay is placed 27 pixels right and 3 pixels down from the gauge's top-left corner.
      graphics.drawImage(revOptimal, 27, 3, 20);
      pixels = new int[composed.getWidth() * composed.getHeight() + 2];
      composed.getRGB(pixels, 0, composed.getWidth(), 0, 0, composed.getWidth(), composed.getHeight());

      // Magenta pixels become transparent, the rest semi-opaque
      for (int i = 0; i < pixels.length - 2; i++)
      {
         // The 0x99 alpha equals the 153 that loadPixels uses for the plain gauge, so both
         // versions look the same.
         if ((0x00ffffff & pixels[i]) == 0x00ff00ff)
         {
            pixels[i] = 0;
         } else
         {
            pixels[i] = 0x99000000 | (0x00ffffff & pixels[i]);
         }
      }

      // Stores the size in the trailing slots, as loadPixels does, so widthOf and heightOf work on
      // this buffer too.
      pixels[pixels.length - 2] = composed.getWidth();
      pixels[pixels.length - 1] = composed.getHeight();
      System.gc();

      return pixels;
   }
}
