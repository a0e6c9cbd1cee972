/*
 * Drives one actor through a small stack of numbered states, guided by a 28-byte weekly schedule
 * and by slot bookkeeping shared through static fields. loadSchedule copies the schedule, builds
 * the idle and move renderers for kind 0, resets the stack and enters state 2. Each updatePosition
 * call then runs the top state's update phase and moves the renderers to the actor's position.
 * States change through pushState and replaceState, which call runState with its enter and leave
 * phases. The static slotMask, waitingCharacter and slotPositions are shared by every instance, so
 * at most three actors hold a slot at once.
 */
import java.util.Calendar;

final class Character {
  /**
   * Indexed by command index, then two bytes per slot, x then y; entering state 1 reads them.
   */
  public static byte[][] slotPositions;
  public static boolean frozen = false;
  /**
   * Bit i is set while slot i is held; allocateSlot sets it and leaving state 1 clears it.
   */
  public static int slotMask;
  public TextRenderer currentWidget;
  private TextRenderer idleWidget;
  public TextRenderer moveWidget;
  public TextRenderer specialWidget;
  public TextRenderer effectWidget;
  /**
   * Bit 2 is set on entering state 0 or 1 and cleared on entering state 2 or leaving state 0.
   */
  private int flags;
  public int posX;
  public int posY;
  public int kind;
  private int activeCommandIndex;
  public byte[] schedule;
  /**
   * Stays -1 until state 1 is first entered.
   */
  private int slotIndex = -1;
  public static String caption;
  public static boolean isBoosted;
  public static boolean isScrolling;
  static long lastTick;
  static long nextTick;
  public static boolean isBoss;
  /**
   * An actor with flag 256 that found no free slot; a state-1 actor whose stage is inactive gives
   * up its slot for it.
   */
  private static Character waitingCharacter;
  public final int[] stateStack = new int[4];
  public int stateTop;
  /**
   * Chosen before replaceState(1), because entering state 1 copies it into slotIndex.
   */
  private int pendingSlot;

  public Character(int kind) {
    this.kind = kind;
  }

  /**
   * Reads one header byte and then 28 schedule bytes, and returns the offset just past them:
   * offset 10 reads the header at 10 and the schedule from 11 to 38, and returns 39. Flag 16 is
   * set when the header byte is zero, and always for kind 0, which ignores the byte.
   */
  public final int loadSchedule(byte[] bytes, int offset) {
    setFlag(16, (this.kind == 0 ? 0 : bytes[offset]) == 0);
    offset++;
    this.schedule = new byte[28];
    System.arraycopy(bytes, offset, this.schedule, 0, this.schedule.length);
    int next = offset + this.schedule.length;
    if (this.kind == 0) {
      if (this.idleWidget == null) {
        this.idleWidget = new TextRenderer();
        this.idleWidget.initialize(0x500004);
        this.idleWidget.setSequence(8);
      }
      if (this.moveWidget == null) {
        this.moveWidget = new TextRenderer();
        this.moveWidget.initialize(0x500004);
      }
      this.currentWidget = this.idleWidget;
    }
    // With stateTop reset to 0, state 2 lands at index 1, and its enter phase clears flag 2.
    this.stateTop = 0;
    pushState(2);
    return next;
  }

  /**
   * Values 0 and 1 switch to existing renderers, 3 builds a special renderer and makes it current,
   * and 4 builds an effect renderer without making it current. Any other value changes nothing but
   * still runs the cleanup below.
   */
  public final void selectWidget(int widget) {
    switch (widget) {
      case 0:
        this.currentWidget = this.idleWidget;
        break;

      case 1:
        this.currentWidget = this.moveWidget;
        break;

      case 3:
        this.specialWidget = new TextRenderer();
        this.specialWidget.load(2724, null, null, null, 0);
        this.currentWidget = this.specialWidget;
        break;

      case 4:
        this.effectWidget = new TextRenderer();
        this.effectWidget.initialize(0x402400);
        break;

    }
    FontData.closeAll();
    System.gc();
  }

  public final void releaseEffects() {
    if (this.specialWidget != null) {
      this.specialWidget.release();
      this.specialWidget = null;
    }
    if (this.effectWidget != null) {
      this.effectWidget.release();
      this.effectWidget = null;
    }
    System.gc();
  }

  public final boolean usesOtherWidget() {
    // Compares references, so a null current renderer also counts as other while the idle one
    // exists.
    return this.currentWidget != this.idleWidget;
  }

  public final void setFlag(int flag, boolean on) {
    if (on) {
      this.flags |= flag;
    } else {
      this.flags &= ~flag;
    }
  }

  public final boolean hasFlag(int flag) {
    // With a mask of several bits, every bit must be set, not just one.
    return (this.flags & flag) == flag;
  }

  public final void updatePosition() {
    // popState can drop stateTop below zero, and the stack is read at that index.
    if (this.stateTop < 0) this.stateTop = 0;
    runState(this.stateTop, this.stateStack[stateTop], 0);
    // For kind 0, the renderers follow the actor only while the idle renderer is current.
    if (this.currentWidget != null && (this.kind != 0 || !usesOtherWidget())) {
      if ((isBoosted || isScrolling) && this.effectWidget != null) {
        this.effectWidget.posX = this.posX;
        this.effectWidget.posY = this.posY - 20;
      }

      if (!frozen) {
        this.currentWidget.posX = this.posX;
        // The renderer sits 6 below the actor and the effect renderer 20 above it.
        this.currentWidget.posY = this.posY + 6;
      }
    } 
  }

  public final TextRenderer createWidget() {
    return new TextRenderer(0x500004);
  }

  /**
   * (DAY_OF_WEEK - 1) << 2 plus hour / 6 picks the entry, since subtraction binds before the
   * shift: Wednesday (4) at 14:00 gives 3 << 2 = 12, plus 2, which is index 14.
   */
  private boolean isScheduledIn(int slot) {

    if ((GameCanvas.direction != this.kind || GameCanvas.gameTime < 0L || GameCanvas.gameTime >= 0L)) {
      // the schedule holds one entry per weekday and six-hour block
      byte scheduled;
      // An entry of -2 matches any slot.
      if ((scheduled = this.schedule[(GameCanvas.getCalendarField(0L, Calendar.DAY_OF_WEEK) - 1 << 2) + GameCanvas.getCalendarField(0L, Calendar.HOUR_OF_DAY) / 6]) == slot || scheduled == -2)
        return true;

    }
    return false;
  }

  public final int currentSceneSlot() {
    int weekday = GameCanvas.getCalendarField(0L, Calendar.DAY_OF_WEEK) - 1;
    int hour = GameCanvas.getCalendarField(0L, Calendar.HOUR_OF_DAY);
    // The scheduled entry may be -2.
    return hasFlag(2) ? this.activeCommandIndex : this.schedule[(weekday << 2) + hour / 6];
  }

  public final void releaseWidgets() {
    if (this.idleWidget != null) {
      // Clearing currentWidget before each release keeps the final check from releasing the same
      // renderer twice.
      if (this.currentWidget == this.idleWidget) this.currentWidget = null;
      this.idleWidget.release();
      this.idleWidget = null;
    }

    if (this.moveWidget != null) {
      if (this.currentWidget == this.moveWidget) this.currentWidget = null;
      this.moveWidget.release();
      this.moveWidget = null;
    }

    if (this.specialWidget != null) {
      if (this.currentWidget == this.specialWidget) this.currentWidget = null;
      this.specialWidget.release();
      this.specialWidget = null;
    }

    if (this.currentWidget != null) {
      this.currentWidget.release();
      this.currentWidget = null;
    }

  }

  public final void pushState(int state) {
    // Only indices 1 to 3 are usable after loadSchedule. A fourth nested push overruns the array.
    this.stateStack[++this.stateTop] = state;
    // Only the new state's enter phase runs, and the states below it stay on the stack without
    // leaving.
    runState(this.stateTop, this.stateStack[this.stateTop], 2);
  }

  // phase 0 updates a state, 2 enters it and 3 leaves it together with every state above it
  private void runState(int index, int state, int phase) {
    Character self = this;
    int level = index, step = phase;

    // This bound ends the upward recursion of the leave phase.
    if (level < 0 || level > self.stateTop) {
      return;
    }
    int count, offset, freeSlot;
    if (step == 3)
      self.runState(level + 1, self.stateStack[level + 1], step);
    switch (self.stateStack[level]) {
      case 0:
        if (step == 0) {
          // Update phases register the actor by appending it to GameCanvas.allActors and bumping
          // actorCount.
          count = GameCanvas.actorCount;
          GameCanvas.actorCount = count + 1;
          GameCanvas.allActors[count] = self;
          if (level == self.stateTop && (GameCanvas.minutesOfDay() > 720 || GameCanvas.minutesOfDay() < 720) && 
            !isBoss && GameCanvas.commandBytes != null && GameCanvas
            .hasFlag(2129952)) {
            self.pushState(3);
          }
        } else if (step == 2) {
          self.setFlag(2, true);
        } else if (step == 3) {
          self.setFlag(2, false);
        } 
        break;

      case 1:
        if (step == 0) {
          if (self.kind != 0 && self.currentWidget.sequenceIndex != 8 + self.kind) {
            self.currentWidget.setSequence(8 + self.kind);
          }

          // Flag 32 is set when this actor's renderer lies right of the player's.
          self.setFlag(32, (self.currentWidget.posX > GameCanvas.player.currentWidget.posX));
          if (level == self.stateTop) {

            // Returning to state 2 runs state 1's leave phase, which frees this actor's slot bit,
            // so allocateSlot can then give a slot to the waiting actor.
            if (waitingCharacter != null && !GameCanvas.isStageActive(self.kind)) {
              self.replaceState(2);
              waitingCharacter.pendingSlot = allocateSlot();
              waitingCharacter.replaceState(1);
              waitingCharacter = null;
            }
            else if (!self.hasFlag(2)) {
              self.replaceState(2);
            } else if (self.hasFlag(256) ||
              self.hasFlag(8) ||
              self.isScheduledIn(GameCanvas.commandIndex) ||
              GameCanvas.isStageActive(self.kind)) {
              count = GameCanvas.actorCount;
              GameCanvas.actorCount = count + 1;
              GameCanvas.allActors[count] = self;
            } else {
              // With flag 2 cleared, the next update takes the branch above and moves the actor
              // back to state 2.
              self.setFlag(8, true);
              self.setFlag(2, false);
              count = GameCanvas.actorCount;
              GameCanvas.actorCount = count + 1;
              GameCanvas.allActors[count] = self;
            }
          }
        } else if (step == 2) {
          self.moveWidget = self.createWidget();
          self.selectWidget(1);
          self.setFlag(2, true);
          self.setFlag(8, false);
          self.setFlag(64, false);
          self.slotIndex = self.pendingSlot;
          // Slot 2 reads bytes 4 and 5, and the actor stands 10 right of and 44 below that point.
          offset = self.slotIndex << 1;
          self.posX = slotPositions[GameCanvas.commandIndex][offset] + 10;
          self.posY = slotPositions[GameCanvas.commandIndex][offset + 1] + 44;
          if (GameCanvas.debugOverlay || self.hasFlag(256)) {
            offset = self.slotIndex << 1;
            self.posX = slotPositions[GameCanvas.commandIndex][offset] + 10;
            self.posY = slotPositions[GameCanvas.commandIndex][offset + 1] + 44;
          }
          
          // While flag 2 is set, currentSceneSlot reports this value.
          self.activeCommandIndex = GameCanvas.commandIndex;
        } else if (step == 3) {
          // Frees the slot bit so allocateSlot can hand the slot out again.
          slotMask &= ~(1 << self.slotIndex);
          self.releaseWidgets();
          self.setFlag(256, false);
        } 
        break;

      case 2:
        if (step == 0) {

          // Only the top state acts. Kind 0 goes to state 0, while other kinds wait until the
          // player's idle renderer is current, then take a free slot and go to state 1, or, with
          // flag 256 and no free slot, become the waiting actor.
          if (level == self.stateTop && (self.hasFlag(256) ||
            self.isScheduledIn(GameCanvas.commandIndex))) {
            if (self.kind == 0) {
              self.replaceState(0);
            } else if (!GameCanvas.player.usesOtherWidget()) {
              freeSlot = allocateSlot();
              if (freeSlot >= 0) {
                self.pendingSlot = freeSlot;
                self.replaceState(1);
              } else if (self.hasFlag(256)) {
                waitingCharacter = self;
              } 
            } 
          }
        } else if (step == 2) {
          self.setFlag(2, false);
        } 
        break;

      case 3:
        if (step == 0) {
          count = GameCanvas.actorCount;
          GameCanvas.actorCount = count + 1;
          GameCanvas.allActors[count] = self;
        } else if (step == 2) {
          GameCanvas.pushPage(11);
        } 
        break;
    } 
  }


  public final void popState(boolean flag) {
    // Drops the top entry without running its leave phase.
    this.stateTop--;
  }
  private void replaceState(int state) {
    // The old state and every state above it leave before the entry is overwritten, and then the
    // new state enters.
    runState(this.stateTop, this.stateStack[this.stateTop], 3);
    this.stateStack[this.stateTop] = state;
    runState(this.stateTop, this.stateStack[this.stateTop], 2);
  }

  /**
   * Claims the lowest clear bit among bits 0 to 2: a mask of 0b101 returns 1 and becomes 0b111,
   * and a full mask returns -1.
   */
  private static int allocateSlot() {
    for (int i = 0; i < 3; i++) {
      if ((slotMask & 1 << i) == 0) {
        slotMask |= 1 << i;
        return i;
      } 
    } 
    return -1;
  }
}
