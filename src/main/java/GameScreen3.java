/*
 * Runs the in-game screen as a state machine: update() advances one frame of logic for the current
 * state byte and paint() draws that state. State 0 spreads map loading over eleven frames while a
 * loading screen with a random tip is shown, and then hands over to state 6, where scripted events
 * run through Effects. State 1 moves actors and the party with the camera kept in a window around
 * the leader, and the other states pass input and drawing to GameScreen, BattleScreen or Shop. On
 * top of any state, paint adds optional layers for flash, weather particles, typed text,
 * full-screen fades and dialog boxes. Much of the control goes through public static flags, and
 * several finished effects clear their flag and call Effects.run() to resume the script.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen3 implements Renderable {
   /**
    * Created lazily by getInstance(), so every caller shares one screen and its state.
    */
   private static GameScreen3 instance;
   /**
    * Top-left of the view in map pixels. drawWorld culls actors against a 240x300 window starting
    * here, and centerCamera clamps it to the map.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Used values are 0 loading, 1 free movement, 2 GameScreen menu, 3 battle, 5 world plus shop
    * panel, 6 scripted event and 7 Shop. State 4 does nothing. Change it through setState so that
    * state's setup runs.
    */
   public byte state = 0;
   /**
    * Sized to actors.length at load step 4. drawWorld fills the first visibleCount entries with
    * on-screen actor indices, sorted by depth.
    */
   public short[] visibleIndices;
   public short visibleCount;
   private World world;
   /**
    * Load step counter running from 0 to 10 in state 0. The loading screen shows it times ten as a
    * percentage.
    */
   private byte loadProgress;
   public boolean toastVisible = false;
   public int toastTicks = 0;
   /**
    * While set, paint draws DialogBox after every other layer, and state 6 advances it in update.
    */
   public static boolean dialogOpen = false;   //特效
   public static boolean subSceneActive = false;
   /**
    * Set by setEffect. drawEffect runs only while inputLocked is false.
    */
   private static boolean weatherActive = false; //天气
   /**
    * Held true through the loading steps, which also keeps weather from being drawn during
    * loading.
    */
   public static boolean inputLocked = false;
   /**
    * Chooses the bubble layer when subSceneActive is set: 0 draws the single world bubble, 1 draws
    * one bubble per party entry.
    */
   public static byte subState = 0;

   public char[][] tipTexts = new char[][]{
      "T\u0103\u0301t \u00e2m thanh co\u0301 th\u00ea\u0309 t\u0103ng t\u00f4\u0301c \u0111\u00f4\u0323 tro\u0300 ch\u01a1i\u3002".toCharArray(),
      "\u00c2m h\u00f4\u0300n co\u0301 th\u00ea\u0309 du\u0300ng c\u01b0\u01a1\u0300ng ho\u0301a quy\u0309 a\u0309nh cu\u0300ng quy\u0309 pho\u0301\u3002".toCharArray(),
      "Long tinh co\u0301 th\u00ea\u0309 du\u0300ng \u0111\u00ea\u0309 t\u0103ng c\u00e2\u0301p trang bi\u0323.".toCharArray(),
      "Ky\u0303 n\u0103n cu\u0309a nh\u00e2n v\u00e2\u0323t co\u0301 \u0111\u01b0\u01a1\u0323c th\u00f4ng qua n\u00e2ng c\u00e2\u0301p trang bi\u0323 va\u0300 ho\u0323c t\u00e2\u0323p\u3002".toCharArray(),
      "Khi \u0111a\u0323t tha\u0300nh t\u01b0\u0323u m\u01a1\u0301i se\u0303 nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c nh\u01b0\u0303ng ph\u00e2\u0300n th\u01b0\u01a1\u0309ng t\u01b0\u01a1ng\u00a0\u01b0\u0301ng.".toCharArray()
   };
   /**
    * Picked at random by setState for states 0 and 3, and used to index tipTexts.
    */
   public byte tipIndex;
   /**
    * Centering offsets for maps smaller than the view. Both are zero when the map fills or exceeds
    * it.
    */
   public static int drawOffsetX;
   public static int drawOffsetY;
   /**
    * In states 1 and 6, 0 draws the world as the base layer and 1 draws BattleScreen instead.
    */
   public byte eventInBattle;
   /**
    * One row per particle, whose column meanings depend on effectType. A zero in column 0 marks
    * the slot as free, so drawEffect respawns it on the next frame.
    */
   private short[][] particles;
   private byte effectType;
   private byte effectSpeed;
   public Sprite spriteTemplate;
   /**
    * Holds one copy of spriteTemplate per particle row for the sprite-based effects 3 to 5.
    */
   private Sprite[] sprites;
   public boolean finished = false;
   private byte timerStep = 1;
   private short reserved = 0;
   private short timer = 0;
   public boolean flashEffect;
   public static byte storyLevel = 0;
   public Sprite animation;
   /**
    * One counter shared by animation mode 1, fade mode 2 and flash mode 2, so running two of these
    * at once mixes their counts.
    */
   public short cycleCount;
   private int delay = 15;
   /**
    * While true, paint reveals textChars one character at a time through drawTyping. The help
    * overlay also reads textChars, so it must be set before either is used.
    */
   public boolean typing;
   private short typeTicks;
   public short charsShown;
   public char[] textChars;
   public String storyText = "\u0110\u1ea1i l\u1ee5c Long \u0110\u1eb1ng tr\u1ea3i qua nhi\u1ec1u n\u0103m chi\u1ebfn lo\u1ea1n,cu\u1ed1i c\u00f9ng T\u1eeb Long \u0110\u1ebf c\u0169ng \u0111\u00e3 th\u1ed1ng nh\u1ea5t t\u1ee9 ph\u01b0\u01a1ng,th\u00e0nh l\u1eadp \u0111\u1ebf qu\u1ed1c \u0110\u1ea1i T\u1ea7n.Hai tr\u0103m n\u0103m sao \u0111\u1ea1i t\u1ea7ng ch\u00edn v\u01b0\u01a1ng l\u00e0m ph\u1ea3n quy \u0111\u1ed9ng binh l\u00ednh t\u1ea5n c\u00f4ng v\u00e0o ho\u00e0ng cung,T\u1ea7n \u0111\u1ebf b\u1ecb gi\u1ebft,Th\u00e1i t\u1eed L\u1eef Ng\u1eafm th\u1ea5t l\u1ea1c trong giang h\u1ed3,ch\u00edn v\u01b0\u01a1ng sau \u0111\u00f3 x\u01b0ng \u0111\u1ebf,v\u00e0 ban h\u00e0nh l\u1ec7nh truy n\u00e3 L\u1eef Ng\u1eafm,tin t\u1ee9c truy\u1ec1n ra ch\u1ea5n \u0111\u1ed9ng thi\u00ean h\u1ea1.M\u00e0 L\u1eef Ng\u1eafm \u0111\u00e3 s\u1edbm x\u00e2m nh\u1eadp v\u00e0o nam minh v\u01b0\u01a1ng m\u1ed9,t\u00ecm ki\u1ebfm qu\u1ef9 t\u1ef3 mu\u1ed1n m\u01b0\u1ee3n 10 v\u1ea1n \u00e2m binh \u0111\u1ec3 tr\u1ea3 th\u00f9\u2026\u2026"; //剧情
   public byte flashMode;
   /**
    * Eight colours that flash mode 2 draws as nested rectangles, each one pixel further in.
    */
   private int[] borderColors = new int[]{
      16711680, 16196955, 15813237, 15959200, 16291760, 16230836, 16171464, 16177629
   };
   public static boolean helpVisible = false;//帮助
   public static String helpText = "Nh\u1ea5n ph\u00edm m\u1ec1m b\u00ean ph\u1ea3i \u0111\u1ec3 ch\u1ecdn\"\u00e2m binh m\u01b0\u1ee3n \u0111\u01b0\u1eddng\"s\u1eed d\u1ee5ng(ph\u00edm 9)\u0111\u1ec3 \u0111\u1ea9y l\u00f9i k\u1ebb th\u00f9.";
   public static boolean menuOpen = false;
   public static boolean animationPlaying = false;
   public byte animationMode;
   public int fadeAlpha = 0;//渐变
   /**
    * 1 draws a constant fade at alpha fadeStep, 2 ramps the alpha up, and any other value draws
    * nothing even while fading is true.
    */
   public static byte fadeMode = 0;
   public boolean fading;
   public boolean fadeSuspended;
   public int fadeColor;
   public int fadeStep;
   /**
    * Holds one row of 240 ARGB pixels, refilled on each drawFadeRect call.
    */
   private static int[] pixelBuffer = new int[240];
   /**
    * While set, update shakes the camera. With draining also set, the shake runs out after Effects
    * values[3] frames.
    */
   public static boolean scrolling;
   public static boolean draining;
   private byte scrollSpeed = 2;

   private GameScreen3() {
      // Keeps the World singleton for the actor lookups in drawWorld and update.
      this.world = World.getInstance();
   }

   public static GameScreen3 getInstance() {
      if (instance == null) {
         instance = new GameScreen3();
      }

      return instance;
   }

   public final void release() {
   }

   public final void init() {
      // Enters loading, which resets loadProgress to 0 and picks a new tip.
      this.setState(0);
   }
   //绘制世界,角色
   private void drawWorld(Graphics graphics) {
      // Culls, depth-sorts and draws actors over the background fill and tile map. An actor is
      // kept unless it is hidden without keepVisible, and only if its bounds (offsets from x and
      // y) overlap the 240x300 view at the camera. The loop runs over visibleIndices.length, which
      // is actors.length from load step 4.
      this.visibleCount = 0;

      short index;
      for(index = 0; index < this.visibleIndices.length; ++index) {
         Sprite actor = World.getInstance().actors[index];
         if (!(actor.hidden && !actor.keepVisible) && actor.boundRight + actor.x > cameraX && actor.boundLeft + actor.x < cameraX + 240
               && actor.boundTop + actor.y < cameraY + 300 && actor.boundBottom + actor.y > cameraY) {
            this.visibleIndices[this.visibleCount] = index;
            ++this.visibleCount;
         }
      }

      //按深度排序
      short minIndex;
      short other;
      // Selection sort ascending by y plus depthOffset, so actors lower on screen are drawn later
      // and overlap those above. For example, keys 120, 80 and 100 end up drawn in the order 80,
      // 100, 120.
      for(index = 0; index < this.visibleCount - 1; ++index) {
         minIndex = index;

         for(other = (short)(index + 1); other < this.visibleCount; ++other) {
            if (this.world.actors[this.visibleIndices[other]].y + this.world.actors[this.visibleIndices[other]].depthOffset
                  < this.world.actors[this.visibleIndices[minIndex]].y + this.world.actors[this.visibleIndices[minIndex]].depthOffset) {
               minIndex = other;
            }
         }

         if (minIndex != index) {
            other = this.visibleIndices[index];
            this.visibleIndices[index] = this.visibleIndices[minIndex];
            this.visibleIndices[minIndex] = other;
         }
      }

      TileMap.getInstance().setView(cameraX, cameraY);
      // Scenes 6, 7 and 42 get a different fill colour behind the map. Every other scene is filled
      // with colour 0.
      if (World.getInstance().sceneId != 6 && World.getInstance().sceneId != 7 && World.getInstance().sceneId != 42) {
         //单色填充
         Painter.fillRect(graphics, 0, 0, 0, 240, 300);
      } else {
         //单色填充
         Painter.fillRect(graphics, 4303088, 0, 0, 240, 300);
      }

      //地图偏移量
      drawOffsetX = TileMap.getInstance().viewWidth - TileMap.getInstance().mapWidth > 0 ? (TileMap.getInstance().viewWidth - TileMap.getInstance().mapWidth) / 2 : 0;
      drawOffsetY = TileMap.getInstance().viewHeight - TileMap.getInstance().mapHeight > 0 ? (TileMap.getInstance().viewHeight - TileMap.getInstance().mapHeight) / 2 : 0;
      TileMap.getInstance().draw(graphics, drawOffsetX, drawOffsetY);
      // The marker is slotted into the depth order, so actors sorted after the leader's row still
      // cover it.
      if (Party.showMarker && Party.marker != null) {
         short markerIndex = 0;
         short lastBefore;

         // This finds the first visible actor at exactly the leader's y. If none matches,
         // lastBefore is the last visible index and the whole list is drawn before the marker.
         while(true) {
            // If nothing matches, lastBefore becomes visibleCount - 1. With no visible actors that
            // is -1, and both draw loops draw nothing.
            if (markerIndex >= this.visibleCount) {
               lastBefore = (short)(this.visibleCount - 1);
               break;
            }

            if (Party.members[Party.leaderIndex].y == this.world.actors[this.visibleIndices[markerIndex]].y) {
               lastBefore = markerIndex;
               break;
            }

            ++markerIndex;
         }

         // The bound is inclusive, so the matched actor, usually the leader itself, is drawn
         // before the marker and the marker sits on top.
         for(int i = 0; i <= lastBefore; ++i) {
            this.world.actors[this.visibleIndices[i]].prepareDraw();
            this.world.actors[this.visibleIndices[i]].draw(graphics);
         }

         // The marker is lifted 5 pixels above the leader's y and advanced after drawing, so it
         // animates once per frame.
         Party.marker.loopMode = 1;
         Party.marker.setPosition(Party.members[Party.leaderIndex].x, Party.members[Party.leaderIndex].y - 5);
         Party.marker.draw(graphics);
         Party.marker.advance();

         for(int i = lastBefore + 1; i < this.visibleCount; ++i) {
            this.world.actors[this.visibleIndices[i]].prepareDraw();
            this.world.actors[this.visibleIndices[i]].draw(graphics);
         }
      } else {
         for(int i = 0; i < this.visibleCount; ++i) {
            this.world.actors[this.visibleIndices[i]].prepareDraw();
            this.world.actors[this.visibleIndices[i]].draw(graphics);
         }
      }

      // The message icon is shown at a fixed corner only during free movement with no menu open.
      if (this.state == 1 && !menuOpen) {
         GameScreen.getInstance().messageIcon.setPosition(225, 285);
         GameScreen.getInstance().messageIcon.paint(graphics);
         GameScreen.getInstance().messageIcon.advance();
      }

      // The pointer is hidden only in the battle state.
      if (this.state != 3) {
         GameCanvas.getInstance().paintPointer(graphics);
      }

   }

   /**
    * Draws the current state's base layer, then overlays in a fixed order: flash, weather, typed
    * text, fade, dialog, then dialog menu. Each later layer covers the earlier ones.
    */
   public final void paint(Graphics graphics) {
      //screen状态
      switch(this.state) {
      case 0:
         //单色填充
         Painter.fillRect(graphics, 0, 0, 0, 240, 300);
         Painter.drawText(graphics, "Th\u00e2\u0301t gi\u01a1\u0301i huy\u00ea\u0300n ma-ch\u00e2n long th\u01b0\u0301c ti\u0309nh", 120, 5, 17, 16776960);
         graphics.setColor(16777215);
         // perLine is how many fixed-width characters fit in 230 pixels. Character i goes to
         // column i % perLine and row i / perLine, starting one line below the title.
         byte perLine = (byte)(230 / Fonts.charWidth);
         for(byte i = 0; i < this.tipTexts[this.tipIndex].length; ++i) {
            graphics.drawChar(this.tipTexts[this.tipIndex][i], 5 + Fonts.charWidth * (i % perLine), 10 + Fonts.lineHeight + Fonts.lineHeight * (i / perLine), 20);
         }

         // Step 4 shows "40%", and the final step 10 shows "100%".
         Painter.drawText(graphics, "\u0110ang ta\u0309i..." + this.loadProgress * 10 + "%", 110, 260, 0, 16777215);
         break;
      case 1:
      case 6:
         //地图
         switch(this.eventInBattle) {
         case 0:
            this.drawWorld(graphics);
            break;
         case 1:
            BattleScreen.getInstance().paint(graphics);
         }

         //精灵 绘制
         if (subSceneActive) {
            switch(subState){
               case 0:
                  World.bubbleSprite.advance();
                  World.bubbleSprite.draw(graphics);
                  break;
               case 1:
                  for(int i = 0; i < Effects.partyBubbles.length; ++i) {
                     Effects.partyBubbles[i].advance();
                     Effects.partyBubbles[i].draw(graphics);
                  }
               }
         }
         if (this.toastVisible) {
            DialogBox.getInstance().drawToast(graphics);
         }
         //绘制帮助
         if (helpVisible) {
            Painter.fillRect(graphics, 2111039, 0, 0, 240, 300);
            DialogBox.getInstance();
            Painter.drawText(graphics, 35, 50, this.textChars, 0, 20, 170, 16777215, 0);
            Painter.drawText(graphics, "Tr\u01a1\u0309 v\u00ea\u0300", 240 - 2 * Fonts.charWidth - 2, 300 - Fonts.lineHeight, 0, 11458768);
         }
         //绘制菜单
         if (menuOpen) {
            // The menu's input handlers are called from paint, so menu input is processed once per
            // paint, before that frame is drawn. States 3 and 4 also draw the task body, and state
            // 4 calls finishTask on every frame it stays in that state.
            switch(GameScreen.getInstance().state) {
            case 1:
               GameScreen.getInstance().handleTaskTabs();
               GameScreen.getInstance().drawSelectionScreen(graphics);
               break;
            case 2:
               GameScreen.getInstance().handleListInput();
               GameScreen.getInstance().drawSelectionScreen(graphics);
               break;
            case 3:
               GameScreen.getInstance().handleConfirm();
               GameScreen.getInstance().drawSelectionScreen(graphics);
               GameScreen.getInstance().drawTaskScreenBody(graphics);
               break;
            case 4:
               GameScreen.getInstance().finishTask();
               GameScreen.getInstance().drawSelectionScreen(graphics);
               GameScreen.getInstance().drawTaskScreenBody(graphics);
            default:
               break;
            }
         }
         //绘制对话框
         if (animationPlaying) {
            if (this.animation != null) {
               Painter.fillRect(graphics, 0, 0, 0, 240, 300);
               this.animation.paint(graphics);
               this.animation.advance();
               switch(this.animationMode) {
               case 0:
                  this.animation.loopMode = 1;
                  if (this.animation.isAnimationEnded()) {
                     animationPlaying = false;
                     this.animation = null;
                     Effects.getInstance().run();
                  }
                  break;
               case 1:
                  this.animation.loopMode = 2;
                  if (this.animation.isAnimationEnded()) {
                     ++this.cycleCount;
                     if (this.cycleCount > 2) {
                        this.cycleCount = 0;
                        animationPlaying = false;
                        this.animation = null;
                        Effects.getInstance().run();
                     }
                  }
               }
            }
         }
         //绘制状态
         if (BattleScreen.screenFlash) {
            BattleScreen.getInstance().paintFlash(graphics);
         }
         break;
      case 2:
         // Once the menu has left for the title, GameScreen draws nothing here. The world is redrawn
         // underneath only when needRedraw is set.
         if (!GameScreen.getInstance().leftToTitle) {
            if (GameScreen.getInstance().needRedraw) {
               this.drawWorld(graphics);
            }
            //绘制
            GameScreen.getInstance().paint(graphics);
         }
         break;
      case 3:
         BattleScreen.getInstance().paint(graphics);
         break;
      // The shop panel from GameScreen is drawn over a live world view.
      case 5:
         this.drawWorld(graphics);
         GameScreen.getInstance().drawShopPanel(graphics);
         break;
      case 7:
         // Shop states 0, 10 and 11 show the world underneath, and other shop states draw on their
         // own. Falling into case 4 only breaks.
         if (Shop.getInstance().state == 0 || Shop.getInstance().state == 10 || Shop.getInstance().state == 11) {
            this.drawWorld(graphics);
         }

         Shop.getInstance().paint(graphics);
      case 4:
      default:
         break;
      }

      if (this.flashEffect) {
         this.drawFlash(graphics);
      }

      // Weather is not drawn while inputLocked is set, which keeps it out of the loading frames.
      if (weatherActive && !inputLocked) {
         this.drawEffect(graphics);
      }

      if (this.typing) {
         this.drawTyping(graphics);
      }
      //绘制渐变
      if (this.fading) {
         // In mode 2, fadeAlpha climbs by fadeStep each frame until it passes 255, then stays
         // clamped while cycleCount counts frames. When cycleCount reaches a multiple of 5, the
         // fade resets, sets mode 0 and resumes the script. For example, with fadeStep 50 the
         // alpha runs 50, 100, 150, 200, 250, then holds at 255 for five frames. fading itself is
         // not cleared here.
         switch(fadeMode) {// 0 常规 1全屏 2闪烁
         case 1:
            drawFadeRect(graphics, fadeColor, fadeStep, 0, 0, 240, 300);
            break;
         case 2:
            fadeAlpha += fadeStep;
            if (fadeAlpha > 255) {
               fadeAlpha = 255;
               cycleCount = (short)(cycleCount + 1);
               if (cycleCount % 5 == 0) {
                  fadeAlpha = 0;
                  Effects.getInstance().run();
                  fadeMode = 0;
                  cycleCount = 0;
               }
            }

            drawFadeRect(graphics, fadeColor, Math.abs(fadeAlpha), 0, 0, 240, 300);
         }
      }
      //绘制文字效果
      if (dialogOpen) {
         DialogBox.getInstance().render(graphics);
      }

      if (DialogBox.visible) {
         DialogBox.getInstance().renderMenu(graphics, DialogBox.getInstance().color);
      }

   }

   /**
    * Advances one frame of logic for the current state, then applies any camera shake.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         //初始化加载状态
         switch(this.loadProgress) {
         case 0:
            inputLocked = true;
            // The setSkipSleep flag is on only for the loading steps and is cleared again at step
            // 10.
            GameCanvas.getInstance().setSkipSleep(true);
            Effects.reset();
            World.getInstance().init();
            // Clears held keys so a press made before loading does not act in the new scene.
            GameCanvas.keyState = 0;
            break;
         case 1:
            GameCanvas.getInstance().collectGarbage();
            if (Party.members == null) {
               // The party array is created only once and is reused by later loads.
               Party.members = new Tank[Party.memberCount];
            }
            break;
         case 2:
            World.getInstance().loadResources();
            break;
         case 3:
            World.getInstance().loadMap(World.getInstance().sceneId);
            break;
         case 4:
            World.getInstance();
            World.loadActors(World.getInstance().sceneId);
            // Sized from the actors just loaded, because drawWorld indexes it with actor indices.
            this.visibleIndices = new short[this.world.actors.length];
            break;
         case 5:
            Party.members[Party.leaderIndex].setPosition(this.world.startX, this.world.startY);
            Party.members[Party.leaderIndex].setDirection(this.world.startDirection);
            // The leader is placed at the world's start point and the camera centred on it, so the
            // tile buffer built at step 7 matches the first view.
            centerCamera(this.world.startX, this.world.startY);
            this.world.finishLoading();
            break;
         case 6:
            Effects.getInstance().init();
            break;
         case 7:
            TileMap map;
            // Clears the whole off-screen map buffer to colour 0, then fills it from the camera
            // position.
            Painter.fillRect((map = TileMap.getInstance()).bufferGraphics, 0, 0, 0, map.bufferWidth, map.bufferHeight);
            TileMap.getInstance().fillBuffer(cameraX, cameraY);
            break;
         case 8:
            Party.getInstance().reset();

            // Activates each follower and faces it the same way as members[0].
            for(int i = 0; i < Party.followerIndices.length; ++i) {
               Party.members[Party.followerIndices[i]].setActive(true);
               Party.members[Party.followerIndices[i]].setDirection(Party.members[0].direction);
            }
            break;
         case 9:
            BattleScreen.stageRecords = null;
            GameCanvas.getInstance().collectGarbage();
            break;
         case 10:
            GameCanvas.getInstance().setSkipSleep(false);
            // Shows the scene name as a toast for 40. State 6 is set before Effects.update and the
            // load event run, so the event starts in the scripted state, and input is unlocked
            // only after that.
            DialogBox.getInstance().setToast(new StringBuffer().append(Effects.sceneNames[World.getInstance().sceneId]).append("").toString().toCharArray(), 40);
            this.setState(6);//运行状态
            Effects.getInstance().update();
            Effects.run(Effects.loadEvent);
            inputLocked = false;
            this.loadProgress = (byte)0;
            return;
         }
         ++this.loadProgress;
         break;
      case 1:
         // In free movement, every actor runs its logic, then the party updates, then the camera
         // follows the leader.
         for(int i = 0; i < this.world.actors.length; ++i) {
            this.world.actors[i].logic();
         }
         Party.getInstance().update();
         centerCamera(Party.members[Party.leaderIndex].x, Party.members[Party.leaderIndex].y);
         break;
      case 2:
         GameScreen.getInstance().handleInput();
         break;
      case 3:
         BattleScreen.getInstance().update();
         break;
      case 5:
         GameScreen.getInstance().updateSubState();
         break;
      case 6:
         // The script advances every frame in state 6, and the dialog advances only while
         // dialogOpen is set.
         Effects.getInstance().update();
         if (GameScreen3.dialogOpen) {
            DialogBox.getInstance().update();
         }
         break;
      case 7:
         Shop.getInstance().update();
      }

      // Negating the speed each frame moves the camera back and forth. Starting from 2, the camera
      // steps -2 then +2, so it shakes around its start point, clamped to the map where the map
      // exceeds the view.
      if (scrolling) {
         this.scrollSpeed = (byte)(-this.scrollSpeed);
         cameraX += this.scrollSpeed;
         cameraY += this.scrollSpeed;
         if (cameraX < 0) {
            cameraX = 0;
         } else if (cameraX > TileMap.getInstance().mapWidth - 240 && TileMap.getInstance().mapWidth - 240 >= 0) {
            cameraX = TileMap.getInstance().mapWidth - 240;
         }

         if (cameraY < 0) {
            cameraY = 0;
         } else if (cameraY > TileMap.getInstance().mapHeight - 300 && TileMap.getInstance().mapHeight - 300 >= 0) {
            cameraY = TileMap.getInstance().mapHeight - 300;
         }

         // values[3] acts as the shake's remaining frame count. It is decremented once per frame,
         // and when it is 0 or less the shake stops and the script resumes.
         if (draining) {
            if (Effects.getInstance().values[3] <= 0) {
               scrolling = false;
               draining = false;
               Effects.getInstance().run();
               return;
            }

            --Effects.getInstance().values[3];
         }
      }

   }

   /**
    * Moves the camera only when the target leaves a dead zone that runs 80 to 160 pixels from the
    * view's left edge and 80 to 220 from its top, then clamps the camera to the map. For example,
    * with cameraX 0 and targetX 200, 200 > 160, so cameraX becomes 200 + 80 - 240 = 40 and the
    * target sits at 160.
    */
   public static void centerCamera(int targetX, int targetY) {
      if (targetX - cameraX < 80) {
         cameraX = targetX - 80;
      } else if (targetX - cameraX > 160) {
         cameraX = targetX + 80 - 240;
      }

      if (targetY - cameraY < 80) {
         cameraY = targetY - 80;
      } else if (targetY - cameraY > 220) {
         cameraY = targetY + 80 - 300;
      }

      if (cameraX < 0) {
         cameraX = 0;
      }

      // A map narrower than or equal to the 240 view pins cameraX at 0.
      if (cameraX > TileMap.getInstance().mapWidth - 240) {
         if (TileMap.getInstance().mapWidth - 240 > 0) {
            cameraX = TileMap.getInstance().mapWidth - 240;
         } else {
            cameraX = 0;
         }
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      // The same rule applies vertically with the 300-pixel view height.
      if (cameraY > TileMap.getInstance().mapHeight - 300) {
         if (TileMap.getInstance().mapHeight - 300 > 0) {
            cameraY = TileMap.getInstance().mapHeight - 300;
         } else {
            cameraY = 0;
         }
      }

   }

   /**
    * Runs setup for the target state and then stores it. Writing state directly would skip that
    * setup, such as building the tile buffer and clearing keys for state 6, or the GameScreen init
    * for state 2.
    */
   public final void setState(int newState) {
      switch(newState) {
      case 0:
         this.loadProgress = 0;
         this.tipIndex = (byte)RandomUtil.between(0, this.tipTexts.length - 1);
         break;
      case 1:
         subSceneActive = false;
         break;
      case 2:
         GameScreen.getInstance().initGame();
         break;
      case 3:
         this.tipIndex = (byte)RandomUtil.between(0, this.tipTexts.length - 1);
         break;
      case 6:
         // The map buffer is created only if absent, so re-entering state 6 reuses it.
         if (TileMap.getInstance().bufferImage == null) {
            TileMap.getInstance().createBuffer();
         }

         GameCanvas.keyState = 0;
         break;
      case 4:
      case 5:
      default:
         break;
      }

      this.state = (byte)newState;
   }

   /**
    * Resets BattleScreen's phase and subPhase to 0 before entering state 3, where update and paint
    * go to BattleScreen.
    */
   public final void enterMenu() {
      BattleScreen.getInstance().phase = 0;
      BattleScreen.getInstance().subPhase = 0;
      this.setState(3);
   }

   /**
    * Type -1 turns weather off and drops its arrays. Types 0 to 2 are drawn with primitives, and
    * types 3 to 5 load a sprite and make one copy per particle row, so sprites.length matches
    * particles.length. Type 1 leaves effectSpeed alone because drawEffect recomputes it for each
    * particle.
    */
   public final void setEffect(byte type) {
      if (type == -1) {
         weatherActive = false;
         this.particles = null;
         this.spriteTemplate = null;
         this.sprites = null;
      } else {
         weatherActive = true;
         this.effectType = type;
         switch(type) {
         case 0:
            this.particles = new short[60][4];
            this.effectSpeed = 6;
            break;
         case 1:
            this.particles = new short[60][5];
            break;
         case 2:
            this.particles = new short[60][5];
            this.effectSpeed = 6;
            break;
         case 3:
            this.spriteTemplate = SpriteAsset.load("/u/bs");
            this.sprites = new Sprite[30];

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i] = Sprite.copy(this.spriteTemplate);
            }

            this.particles = new short[30][5];
            break;
         case 4:
            this.spriteTemplate = SpriteAsset.load("/u/hb");
            this.sprites = new Sprite[7];

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i] = Sprite.copy(this.spriteTemplate);
            }

            this.particles = new short[7][6];
            break;
         case 5:
            this.spriteTemplate = SpriteAsset.load("/u/shuye");
            this.sprites = new Sprite[30];

            for(int i = 0; i < this.sprites.length; ++i) {
               this.sprites[i] = Sprite.copy(this.spriteTemplate);
            }

            this.particles = new short[30][6];
         }
      }

   }
   //天气粒子特效
   public final void drawEffect(Graphics graphics) {
      // Each call both animates and draws one frame. A free slot (column 0 is zero) respawns on
      // that frame without being drawn.
      byte i;
      switch(this.effectType) {
      // Columns are life countdown (13 to 17), x, y and length. The spawn value r in 0..540 runs
      // along the top edge and then down the right edge: r ≤ 240 gives x = r, y = 0, while r = 400
      // gives x = 240, y = 160.
      case 0:
         graphics.setColor(16777215);

         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)RandomUtil.between(13, 17);
               this.particles[i][1] = (short)RandomUtil.between(0, 540);
               this.particles[i][2] = (this.particles[i][2] = (short)(this.particles[i][1] - 240)) < 0 ? (short)0 : this.particles[i][2];
               this.particles[i][1] -= this.particles[i][2];
               this.particles[i][3] = (short)RandomUtil.between(4, 20);
            } else if (this.particles[i][2] <= 300 && this.particles[i][1] >= 0) {
               // In the last four frames of life, the particle draws a shrinking ellipse whose
               // width is (length >> life) * 2. For example, length 16 at life 3 gives a 4x2
               // ellipse. Before that it draws a streak that moves length*6/8 left and 2*length
               // down each frame.
               if (this.particles[i][0] < 5) {
                  graphics.drawArc(this.particles[i][1] - (this.particles[i][3] >> this.particles[i][0]), this.particles[i][2] - (this.particles[i][3] >> this.particles[i][0] >> 1), this.particles[i][3] >> this.particles[i][0] << 1, this.particles[i][3] >> this.particles[i][0], 0, 360);
               } else {
                  graphics.drawLine(this.particles[i][1], this.particles[i][2], this.particles[i][1] + (this.particles[i][3] * this.effectSpeed >> 4), this.particles[i][2] - this.particles[i][3]);
                  this.particles[i][1] -= this.particles[i][3] * this.effectSpeed >> 3;
                  this.particles[i][2] += this.particles[i][3] << 1;
               }

               this.particles[i][0]--;
            } else {
               this.particles[i][0] = (short)0;
            }
         }

         return;
      // Columns are an active flag fixed at 45, size 4 to 8, x, y and a wobble counter. Each frame
      // y falls 2 to 5 pixels. The counter starts at size, which is above 2, so the first frame
      // jitters x by up to twice the size, and after that x jitters every fourth frame.
      case 1:
         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)45;
               this.particles[i][1] = (short)RandomUtil.between(4, 8);              //宽度
               this.particles[i][2] = (short)RandomUtil.between(-30, 270);
               this.particles[i][3] = (short)RandomUtil.between(-100, 170);
               this.particles[i][4] = this.particles[i][1];    //x方向移动计数
            } else {
               this.particles[i][3] += RandomUtil.between(2, 5);
               if (this.particles[i][4] > 2) {
                  this.particles[i][2] += RandomUtil.between(-this.particles[i][1] << 1, this.particles[i][1] << 1);
                  this.particles[i][4] = (short)0;
               } else {
                  ++this.particles[i][4];
               }

               graphics.setColor(5592575);
               graphics.fillArc(this.particles[i][2] - (this.particles[i][1] >> 2), this.particles[i][3], this.particles[i][1], this.particles[i][1], 0, 360);
               graphics.setColor(16777215);
               // effectSpeed is reused here as the inner disc's diameter, size - 2 - size/8. For
               // example, size 8 gives 5 and size 4 gives 2.
               this.effectSpeed = (byte)(this.particles[i][1] - 2 - (this.particles[i][1] >> 3));
               graphics.fillArc(this.particles[i][2] - (this.effectSpeed >> 2), this.particles[i][3], this.effectSpeed, this.effectSpeed, 0, 360);
               if (this.particles[i][3] > 300) {
                  this.particles[i][0] = (short)0;
               }
            }
         }

         return;
      // Columns are life 300 to 500, size 1 to 5, x, y and a wobble counter. The spawn follows
      // case 0's edge rule, with r = 240 giving x = 240, y = 0. Once the counter passes 2 it is
      // never reset, so x jitters on every later frame.
      case 2:

         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)RandomUtil.between(300, 500);
               this.particles[i][1] = (short)RandomUtil.between(1, 5);
               this.particles[i][2] = (short)RandomUtil.between(0, 540);
               this.particles[i][3] = this.particles[i][2] < 240 ? (short)0 : (short)(this.particles[i][2] - 240);
               this.particles[i][2] = this.particles[i][2] > 240 ? (short)240 : this.particles[i][2];
               this.particles[i][4] = this.particles[i][1];
            } else {
               if (this.particles[i][4] > 2) {
                  this.particles[i][2] += RandomUtil.between(-(this.particles[i][1] * 6 >> 3), this.particles[i][1] * 6 >> 3);
               } else {
                  ++this.particles[i][4];
               }

               // Sizes 1 and 2 give 0 here, so the smallest particles do not drift left.
               this.particles[i][2] -= this.particles[i][1] * 3 >> 3;
               this.particles[i][3] += this.particles[i][1] >> 1;
               this.particles[i][0]--;
               switch(RandomUtil.between(0, 2)) {
               case 0:
                  graphics.setColor(12679365);
                  break;
               case 1:
                  graphics.setColor(7035029);
                  break;
               case 2:
                  graphics.setColor(9004471);
               }

               // Two rectangles form a plus shape in one of three random colours. The particle is
               // freed when its life runs out, when x < -20 or when y > 315.
               graphics.fillRect(this.particles[i][2] + (this.particles[i][1] >> 2), this.particles[i][3], this.particles[i][1] >> 1, this.particles[i][1]);
               graphics.fillRect(this.particles[i][2], this.particles[i][3] + (this.particles[i][1] >> 2), this.particles[i][1], this.particles[i][1] >> 1);
               if (this.particles[i][2] < -20 || this.particles[i][3] > 315) {
                  this.particles[i][0] = (short)0;
               }
            }
         }

         return;
      // Columns are an active flag, x 0 to 240, y 20 to 300, rise speed 1 to 2 and direction 0 or
      // 1. Sprites move up each frame and are freed once y drops below 10.
      case 3:
         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)RandomUtil.between(1, 3);
               this.particles[i][1] = (short)RandomUtil.between(0, 240);
               this.particles[i][2] = (short)RandomUtil.between(20, 300);
               this.particles[i][3] = (short)RandomUtil.between(1, 2);
               this.particles[i][4] = (short)RandomUtil.between(0, 1);
               this.sprites[i].setDirection(this.particles[i][4]);
            } else if (this.particles[i][2] < 10) {
               this.particles[i][0] = (short)0;
            } else {
               this.sprites[i].setPosition(this.particles[i][1], this.particles[i][2]);
               this.sprites[i].paint(graphics);
               this.sprites[i].advance();
               this.particles[i][2] -= this.particles[i][3];
            }
         }

         return;
      // Columns are an active flag, x 10 to 230, y -40 to 0, fall speed 1 to 2, direction 0 or 1,
      // and sideways step -1 to 1. Sprites are freed once they leave x 0 to 240 or go past y 300.
      case 4:
         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)RandomUtil.between(1, 2);
               this.particles[i][1] = (short)RandomUtil.between(10, 230);
               this.particles[i][2] = (short)RandomUtil.between(-40, 0);
               this.particles[i][3] = (short)RandomUtil.between(1, 2);
               this.particles[i][4] = (short)RandomUtil.between(0, 1);
               this.sprites[i].setDirection(this.particles[i][4]);
               this.particles[i][5] = (short)RandomUtil.between(-1, 1);
            } else if (this.particles[i][2] <= 300 && this.particles[i][1] >= 0 && this.particles[i][1] <= 240) {
               this.sprites[i].setPosition(this.particles[i][1], this.particles[i][2]);
               this.sprites[i].paint(graphics);
               this.sprites[i].advance();
               this.particles[i][2] += this.particles[i][3];
               this.particles[i][1] += this.particles[i][5];
            } else {
               this.particles[i][0] = (short)0;
            }
         }

         return;
      // Works the same as case 4, except the direction is picked from 0 to 2.
      case 5:
         for(i = 0; i < this.particles.length; ++i) {
            if (this.particles[i][0] == 0) {
               this.particles[i][0] = (short)RandomUtil.between(1, 2);
               this.particles[i][1] = (short)RandomUtil.between(10, 230);
               this.particles[i][2] = (short)RandomUtil.between(-40, 0);
               this.particles[i][3] = (short)RandomUtil.between(1, 2);
               this.particles[i][4] = (short)RandomUtil.between(0, 2);
               this.sprites[i].setDirection(this.particles[i][4]);
               this.particles[i][5] = (short)RandomUtil.between(-1, 1);
            } else if (this.particles[i][2] <= 300 && this.particles[i][1] >= 0 && this.particles[i][1] <= 240) {
               this.sprites[i].setPosition(this.particles[i][1], this.particles[i][2]);
               this.sprites[i].paint(graphics);
               this.sprites[i].advance();
               this.particles[i][2] += this.particles[i][3];
               this.particles[i][1] += this.particles[i][5];
            } else {
               this.particles[i][0] = (short)0;
            }
         }
      }

   }

   public final void finish() {
      this.finished = true;
   }

   /**
    * Once timer is positive, each call only clears finished. A call that reaches the end adds
    * timerStep, plus four times timerStep when pollInput(16) is true. For example, with step 1 the
    * timer goes from 0 to 5.
    */
   public final void tick() {
      if (this.timer > 0) {
         this.finished = false;
         return;
      }

      if (GameCanvas.consumeKey(128)) {
         this.finished = false;
      } else if (GameCanvas.pollInput(16)) {
         this.timer = (short)(this.timer + (this.timerStep << 2));
      }

      this.timer = (short)(this.timer + this.timerStep);
   }

   private void drawFlash(Graphics graphics) {
      // Mode 1 fills the whole screen with colour 0. In mode 2, cycleCount counts frames, and the
      // border is drawn on counts 11 to 21 before it resets to 0, so it blinks about ten frames
      // off and eleven on.
      switch(this.flashMode) {
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         return;
      case 2:
         ++this.cycleCount;
         if (this.cycleCount > 10) {
            for(int i = 0; i < this.borderColors.length; ++i) {
               graphics.setColor(this.borderColors[i]);
               // Rectangle i is inset by i pixels on every side. i = 0 outlines the full 239x299
               // edge, and i = 7 sits seven pixels in.
               graphics.drawRect(i + 0, i + 0, 239 - (i << 1), 299 - (i << 1));
            }
         }

         if (this.cycleCount > 20) {
            this.cycleCount = 0;
         }
      }

   }

   private void drawTyping(Graphics graphics) {
      graphics.setColor(11458768);
      int offsetY = 0;
      int column = 0;

      // Text starts at x 15, y 110 and wraps when 10 + column * charWidth passes 210. With
      // charWidth 12, that gives 17 characters per line, and each new line is lineHeight + 2
      // lower.
      for(int i = 0; i < this.charsShown; ++i) {
         graphics.drawChar(this.textChars[i], 15 + column * Fonts.charWidth, offsetY + 110, 20);
         ++column;
         if (10 + column * Fonts.charWidth > 210) {
            column = 0;
            offsetY += Fonts.lineHeight + 2;
         }
      }

      // One more character is revealed every third frame until the whole text is shown. charsShown
      // must stay within textChars.length, and typeTicks is not reset here.
      if (this.charsShown < this.textChars.length) {
         ++this.typeTicks;
         if (this.typeTicks % 3 == 0) {
            ++this.charsShown;
         }
      }

   }

//渐变
   public static void drawFadeRect(Graphics graphics, int color, int alpha, int x, int y, int width, int height) {
      // Clips to the target rectangle and then restores a full 240x300 clip, so any clip the
      // caller had set is lost.
      graphics.setClip(x, y, width, height);

      for(int i = 0; i < 240; ++i) {
         // alpha (0 to 255) goes into the top byte. color must have a zero top byte, or the OR
         // would change the alpha.
         pixelBuffer[i] = alpha << 24 | color;
      }

      graphics.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
      graphics.setClip(0, 0, 240, 300);
   }
}
