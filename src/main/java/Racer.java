/**
 * One racer. The same class is used for a car (speed, fuel, damage, lane and track position)
 * and for the driver that controls a car through {@link #inputBits}.
 */
public final class Racer {

    static {
        // These local arrays are built and dropped when the class loads; nothing outside the
        // initializer can reach them.
        int[] first = {0, 1};
        int[] second = {2, 3};
        int[] third = {2, 4};
    }

    /** Driver controlling this car. */
    public Racer parent;

    /** 0 = driving, 1 = crashed into an obstacle, 2 = sliding after a side contact, 3 = out of the race. */
    private int state;

    /** Milliseconds spent in the current state. */
    private int stateTime;
    /** Lateral speed while sliding after a side contact. */
    private int slide;
    /** Fuel; used up with distance travelled and refilled while {@link #refueling} is set. */
    public int fuelLevel;
    /**
     * Upper limit for fuelLevel; resetState fills fuelLevel to it and refilling never goes past
     * it.
     */
    public int maxFuel;
    /** Condition; collisions lower it and at 0 the car is out. */
    public int energy;
    /**
     * Upper limit for energy; every energy change in this class is clamped to 0..maxEnergy.
     */
    private int maxEnergy;
    /** Lateral position. */
    public int lanePos;
    /**
     * Always reset to 0 together with lanePos in setPosition and never read in this class.
     */
    public int heightPos;
    /** Distance along the track. */
    public int trackPos;
    /** Track position at the start of the last move. */
    private int prevTrackPos;
    /**
     * Forward speed; braking clamps it at 0, so it is never negative after a braking tick.
     */
    public int speed;
    /** Top speed scale. */
    public int topSpeed;
    /** Acceleration factor. */
    private int accelRate;
    /** Steering change per second. */
    private int steerRate;
    /** Current steering, -65536..65536. */
    private int steer;
    /** Turn rate at standstill. */
    private int slowTurn;
    /** Turn rate at top speed. */
    private int fastTurn;
    /** Fuel use per distance on smooth ground. */
    private int fuelUseSmooth;
    /** Fuel use per distance on rough ground. */
    private int fuelUseRough;
    /**
     * While set, the end of a crash leaves the flags alone instead of clearing them.
     */
    public boolean invisible;
    /** When set, the driver does not look out for other cars. */
    public boolean ghost;
    /** Set while the car is refilled in the pit. */
    public boolean refueling;
    /** Milliseconds spent refilling. */
    public int refuelTime;
    /** Animation frame, cycling 0..2 with distance travelled. */
    private int animStep;
    /** Distance travelled since the last animation frame change. */
    private int animDistance;
    /** Race time when the car finished the last lap; 0 before. */
    public int finishTime;
    /** Track segment of the last move. */
    public int lastSection;
    /** State carried between obstacle checks. */
    private int nearbyHint;

    /** 1 = computer driver; the lane planner in {@link #update()} runs only for it. */
    public int kind;
    /** Car driven by this racer. */
    public Racer vehicle;
    /** Control bits: 1 and 2 steer toward lower and higher lane positions, 4 brakes, 8 leaves the pit. */
    public int inputBits;
    /** 1 = on the track, 2 = in the pit lane, 3 = refilling, 4 = leaving the pit. */
    public int aiState;
    /**
     * Given by attach; not read in this class.
     */
    public String label;
    public int champPoints;
    public int teamIndex;
    // Lane planner state of a computer driver.
    private int decisionTimer;
    /**
     * Lane position the computer driver steers toward.
     */
    private int targetLane;
    /**
     * Lower and upper lane limits from computeBounds, each 87380 inside the lane edges.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Curve direction at the last decision: 0 straight, 1 negative curve, 2 positive curve; a
     * change forces a new decision.
     */
    private int lastCurve;
    /**
     * Set when a slower car blocks the way ahead, so the driver brakes and picks a random lane
     * with a short timer.
     */
    private boolean pathBlocked;

    /** Sets up the car with default handling. */
    public void reset() {
        // 65536 is 1.0 in this 16.16 fixed point, so every handling value takes its base amount.
        init(65536, 65536, 65536, 65536);
    }

    /** Sets up handling from the given factors and resets the car. */
    public void init(int speedFactor, int accelFactor, int steerFactor, int fuelFactor) {
        // Each factor scales a fixed base value, e.g. speedFactor 65536 gives topSpeed 983040
        // (15.0).
        this.topSpeed = MathUtil.multiplyFixed(speedFactor, 983040);
        this.accelRate = MathUtil.multiplyFixed(accelFactor, 436);
        this.steerRate = MathUtil.multiplyFixed(steerFactor, 196608);
        this.slowTurn = MathUtil.multiplyFixed(steerFactor, 55705);
        this.fastTurn = MathUtil.multiplyFixed(steerFactor, 29491);
        this.fuelUseSmooth = MathUtil.multiplyFixed(fuelFactor, 2621);
        this.fuelUseRough = MathUtil.multiplyFixed(fuelFactor, 2184);
        this.maxEnergy = 6553600;
        this.maxFuel = 6553600;
        this.invisible = false;
        this.ghost = false;
        // Must run after maxEnergy and maxFuel are set, because it copies them into energy and
        // fuelLevel.
        resetState();
    }

    /** Returns the car to a fresh start: fuel and condition full, motion and pit state cleared. */
    public void resetState() {
        this.speed = 0;
        this.steer = 0;
        this.state = 0;
        this.stateTime = 0;
        this.energy = this.maxEnergy;
        this.fuelLevel = this.maxFuel;
        this.refueling = false;
        this.refuelTime = 0;
        this.animStep = 0;
        this.animDistance = 0;
        // A car that has not been attached yet has no driver to clear.
        if (this.parent != null) {
            this.parent.clearAi();
        }
        this.finishTime = 0;
        this.lastSection = 0;
        this.nearbyHint = 0;
    }

    /**
     * Only stores the two flags; the crash and wreck handling in update() are its callers here.
     */
    public void setFlags(boolean invisible, boolean ghost) {
        this.invisible = invisible;
        this.ghost = ghost;
    }

    /** Places the car behind the start line: centred in modes 1 and 2, otherwise in two staggered columns. */
    public void placeOnGrid(int gameType, int gridIndex) {
        if (gameType == 2 || gameType == 1) {
            setPosition(0, 0, -65536);
            return;
        }
        // Odd slots go to the positive side (lane 49152), even slots to the negative side
        // (-49152).
        int oddColumn = gridIndex % 2 != 0 ? 1 : 0;
        // Rows are one unit apart by slot pair, and with more than two racers the odd column
        // starts half a unit further back; e.g. gridIndex 3 gives lane 49152 and track position
        // -(32768 + 131072).
        setPosition(oddColumn != 0 ? 49152 : -49152, 0,
                -((MathUtil.actors.length > 2 && oddColumn != 0 ? 32768 : 0) + (1 + gridIndex / 2 << 16)));
    }

    /** Sets lane and track position; the second argument is not used. */
    public void setPosition(int lanePosIn, int unused, int trackPosIn) {
        this.lanePos = lanePosIn;
        this.heightPos = 0;
        this.trackPos = trackPosIn;
    }

    /** True when a car not driven by the computer is wrecked or has stopped without fuel, unless its driver is in state 5. */
    public boolean isOut() {
        // Dereferences parent, so the car must be attached before the first update.
        if (this.parent.kind == 1) {
            return false;
        }
        // Running out of fuel counts only once the car has also rolled to a stop.
        return (this.energy <= 0 || (this.fuelLevel <= 0 && this.speed <= 0)) && this.parent.aiState != 5;
    }

    /** After an obstacle crash: rises over the first second and falls back over the next. */
    public int crashShade() {
        if (this.state == 1) {
            if (this.stateTime < 1000) {
                // stateTime 500 gives 500*131072/2000 = 32768 (0.5), peaking at 1.0 at 1000 ms and
                // back to 0 at 2000 ms.
                return (this.stateTime << 1 << 16) / 2000;
            }
            return ((2000 - this.stateTime) << 1 << 16) / 2000;
        }
        return 0;
    }

    /** Advances one tick: state timers, driver decisions, movement and the finish time. */
    public void update() {
        // Timers advance by measured frame time, so all durations here are milliseconds regardless
        // of frame rate.
        this.stateTime = (this.stateTime + MathUtil.tickMillis());
        if (this.state == 3) {
            // After ten seconds out of the race the car stops moving; until then it keeps braking
            // to a halt.
            if (this.stateTime >= 10000) {
                setFlags(true, true);
            } else {
                int curSection = MathUtil.findSection(this.trackPos, this.lastSection);
                this.parent.inputBits = 4;
                move(curSection);
            }
        } else if (this.state == 1) {
            // Crash recovery: after the first second the car is pulled to lane 0, and after the
            // second it drives again from standstill.
            if (this.stateTime >= 2000) {
                this.state = 0;
                this.lanePos = 0;
                this.speed = 0;
                this.steer = 0;
                if (!this.invisible) {
                    setFlags(false, false);
                }
            } else if (this.stateTime >= 1000) {
                this.lanePos = 0;
                this.steer = 0;
                if (!this.invisible) {
                    setFlags(false, true);
                }
            }
        } else {
            // A side slide lasts 200 ms, after which normal steering returns.
            if (this.state == 2 && this.stateTime >= 200) {
                this.state = 0;
            }
            if (this.parent.aiState == 2) {
                // In the pit lane the car brakes while faster than 4.0 or within 10922 of the pit
                // position, and steers toward the pit lane position.
                this.parent.inputBits = this.parent.vehicle.speed > 262144 || (MathUtil.pitPosition - MathUtil.modPositive(this.parent.vehicle.trackPos, 0, MathUtil.trackLength)) < 10922 ? 4 : 0;
                this.parent.inputBits |= this.parent.sideOf(MathUtil.pitLane, 10922);
                // Refilling starts only once the car has fully stopped.
                if (this.parent.vehicle.speed == 0) {
                    this.parent.aiState = 3;
                    this.parent.vehicle.refuelTime = 0;
                    this.parent.vehicle.refueling = true;
                }
            } else if (this.parent.aiState == 3) {
                // While refilling the car stays braked; only the leave bit 8 is kept so the driver
                // can exit.
                this.parent.inputBits = 4 | (this.parent.inputBits & 8);
            } else if (this.parent.aiState == 4) {
                this.parent.inputBits = 0;
            } else if (this.parent.aiState == 5) {
                this.parent.inputBits = 4;
            } else if (this.parent.kind == 1) {
                this.parent.decisionTimer -= MathUtil.tickMillis();
                // curveAhead looks ten units ahead and curveHere is the curve at the car itself.
                int curveAhead = MathUtil.curvatureAt(this.parent.vehicle.trackPos + 655360, this.parent.vehicle.lastSection);
                int curveHere = MathUtil.curvatureAt(this.parent.vehicle.trackPos, this.parent.vehicle.lastSection);
                // A new decision is due when the curve direction ahead changed since the last one
                // or the timer ran out.
                int redecide = (curveAhead > 0 && this.parent.lastCurve != 2) || (curveAhead < 0 && this.parent.lastCurve != 1) || (curveAhead == 0 && this.parent.lastCurve != 0) || this.parent.decisionTimer <= 0 ? 1 : 0;
                Racer racer = this.parent;
                if (redecide != 0) {
                    // Lane range that fits both the current and the coming curve of the next segment.
                    int roadElement = MathUtil.findRoadElement(MathUtil.findSection(racer.vehicle.trackPos, racer.vehicle.lastSection), 1);
                    racer.computeBounds(curveAhead, roadElement);
                    int aheadRight = racer.rightBound;
                    int aheadLeft = racer.leftBound;
                    racer.computeBounds(curveHere, roadElement);
                    // Taking the larger of each bound keeps the range usable for both curves.
                    racer.rightBound = MathUtil.max(racer.rightBound, aheadRight);
                    racer.leftBound = MathUtil.max(racer.leftBound, aheadLeft);
                    // Look-ahead distance is a third of the speed (21845 is 1/3).
                    int lookAhead = MathUtil.multiplyFixed(racer.vehicle.speed, 21845);
                    int lane = racer.vehicle.lanePos;
                    boolean clear = true;
                    if (!racer.vehicle.ghost) {
                        // The band covers the car's width (half width 32768) plus a 10922 margin
                        // on each side.
                        int low = (MathUtil.min(racer.vehicle.lanePos, lane) - 32768) - 10922;
                        int high = MathUtil.max(racer.vehicle.lanePos, lane) + 32768 + 10922;
                        for (int index = MathUtil.actors.length - 1; index >= 0; index--) {
                            Racer other = MathUtil.actors[index];
                            // Only slower cars ahead within the look-ahead that overlap the band
                            // count as blocking.
                            if (other != racer.vehicle && MathUtil.isInRange(other.trackPos - racer.vehicle.trackPos, 0, lookAhead) && racer.vehicle.speed > other.speed && (MathUtil.isInRange(other.lanePos - 32768, low, high) || MathUtil.isInRange(other.lanePos + 32768, low, high))) {
                                clear = false;
                                break;
                            }
                        }
                    }
                    racer.pathBlocked = !clear;
                    if (racer.pathBlocked) {
                        racer.targetLane = MathUtil.randomRange(MathUtil.random, racer.leftBound, racer.rightBound);
                    } else if (!racer.chooseTarget(curveHere, curveAhead, lookAhead)) {
                        racer.computeBounds(0, roadElement);
                        if (!racer.chooseTarget(curveHere, curveAhead, lookAhead)) {
                            racer.targetLane = MathUtil.max(MathUtil.min(racer.vehicle.lanePos, racer.rightBound), racer.leftBound);
                        }
                    }
                    // On a straight the decision holds for 30 s unless a curve or contact forces
                    // one sooner; in curves it is revised every 200-700 ms.
                    if (curveAhead == 0) {
                        racer.decisionTimer = 30000;
                        racer.lastCurve = 0;
                    } else {
                        racer.decisionTimer = MathUtil.randomRange(MathUtil.random, 200, 700);
                        racer.lastCurve = curveAhead > 0 ? 2 : 1;
                    }
                    if (racer.pathBlocked) {
                        racer.decisionTimer = MathUtil.randomRange(MathUtil.random, 50, 150);
                    }
                }
                int curvePull = negatedPull(curveHere);
                int steerTurn = racer.vehicle.lateralRate();
                int flags = 0;
                // Brakes when blocked at speed, or when the curve pulls harder than steering can
                // counter while the car is more than 10922 outside its range.
                if (racer.pathBlocked && racer.vehicle.speed > 262144) {
                    flags = 4;
                } else if (curvePull != 0 && (racer.vehicle.lanePos < racer.leftBound - 10922 || racer.vehicle.lanePos > racer.rightBound + 10922) && racer.vehicle.speed > 262144 && MathUtil.abs(curvePull) > MathUtil.abs(steerTurn)) {
                    flags = 4;
                }
                // Outside curves a 10922 dead zone stops the car from weaving around its target.
                if (curvePull == 0) {
                    flags |= racer.sideOf(racer.targetLane, 10922);
                } else {
                    // In a curve the steer bit against the pull is dropped and the bit toward the
                    // pull's opposite is added while the pull outweighs steering and there is
                    // room.
                    int sideOf = flags | racer.sideOf(racer.targetLane, 0);
                    if (curvePull > 0) {
                        if ((sideOf & 2) != 0) {
                            sideOf -= 2;
                        }
                        if (curvePull > (-steerTurn) && racer.vehicle.lanePos > racer.leftBound) {
                            sideOf |= 1;
                        }
                        flags = sideOf;
                    } else {
                        if ((sideOf & 1) != 0) {
                            sideOf--;
                        }
                        if (curvePull < (-steerTurn) && racer.vehicle.lanePos < racer.rightBound) {
                            sideOf |= 2;
                        }
                        flags = sideOf;
                    }
                }
                racer.inputBits = flags;
            } else if (this.parent.kind == 0 && this.parent.vehicle.speed < 262144 && (this.parent.inputBits & 4) != 0 && ((this.parent.inputBits & 1) != 0 || (this.parent.inputBits & 2) != 0)) {
                this.parent.inputBits -= 4;
            }
            int curSection = MathUtil.findSection(this.trackPos, this.lastSection);
            move(curSection);
            // Surface bit 1 marks the pit entry; entering it switches the driver from the track to
            // the pit lane.
            if ((MathUtil.getSectionFlag(curSection, this.lanePos, this.trackPos) & 1) != 0) {
                if (this.parent.aiState == 1) {
                    this.parent.aiState = 2;
                }
            } else if (this.parent.aiState != 1) {
                this.parent.aiState = 1;
            }
            // Checked after the move so wrecking or running dry in this tick ends the race for the
            // car.
            if (isOut()) {
                this.state = 3;
                this.stateTime = 0;
            }
        }
        // finishTime is written once, when the current lap first exceeds the race's lap total.
        if (this.finishTime == 0 && currentLap() > MathUtil.totalLaps) {
            this.finishTime = MathUtil.raceTime;
        }
    }

    /** Lateral movement per distance from steering; the turn rate goes from slowTurn to fastTurn with speed. */
    private int lateralRate() {
        // speedRatio 0 at standstill and 1.0 at top speed picks the turn rate between slowTurn
        // and fastTurn.
        int speedRatio = MathUtil.divideFixed(this.speed, this.topSpeed);
        return MathUtil.multiplyFixed(this.steer, MathUtil.lerpFixed(this.slowTurn, this.fastTurn, speedRatio));
    }

    private static int negatedPull(int curveValue) {
        // 26214 is 0.4, so a curve value c pushes the car by -0.4*c per distance travelled.
        return -MathUtil.multiplyFixed(26214, curveValue);
    }

    /** Moves the car by one tick: speed, steering, lane and track position, roadside and obstacle hits, fuel and refilling. */
    private void move(int curSection) {
        this.prevTrackPos = this.trackPos;
        // Roughness is sampled under both car edges, half a width (32768) either side of the
        // centre, and averaged.
        int roughLeft = MathUtil.getRoughness(curSection, this.lanePos - 32768, this.trackPos);
        int roughRight = MathUtil.getRoughness(curSection, this.lanePos + 32768, this.trackPos);
        int roughAvg = (roughLeft + roughRight) / 2;
        // 90% of the roughness is taken off the drive force, so full roughness still leaves a
        // tenth.
        int roughDrag = (roughAvg * 9) / 10;
        if (roughAvg > 13107 && this == MathUtil.getPlayer()) {
            MathUtil.startShake(100, 1);
        }
        // Drives when not braking and either fuel remains or the driver is not a human (kind 0).
        if ((this.parent.inputBits & 4) == 0 && (this.fuelLevel > 0 || this.parent.kind != 0)) {
            int speedLow = this.speed + 3276800;
            int accelLow = MathUtil.multiplyFixed(65536 - roughDrag, this.topSpeed) + 3276800;
            // Above the roughness-limited top speed the product of the two opposite differences is
            // negative, so the car slows toward it.
            if (accelLow <= speedLow) {
                this.speed += (MathUtil.multiplyFixed(2184, MathUtil.multiplyFixed(speedLow - accelLow, accelLow - speedLow)) * MathUtil.tickMillis()) / 1000;
            } else {
                this.speed += (MathUtil.multiplyFixed(this.accelRate, MathUtil.multiplyFixed(speedLow, accelLow - speedLow)) * MathUtil.tickMillis()) / 1000;
            }
        } else {
            // Braking is stronger in the pit lane (15.0 against 7.0 per second), and speed never
            // goes below 0.
            int base = this.parent.aiState == 2 ? -983040 : -458752;
            this.speed = MathUtil.max(this.speed + ((MathUtil.multiplyFixed(base, (roughDrag + 65536) / 2) * MathUtil.tickMillis()) / 1000), 0);
        }
        // During a side slide steering is frozen and lateral motion comes from slide.
        if (this.state != 2) {
            if ((this.parent.inputBits & 1) != 0) {
                this.steer = MathUtil.clamp(this.steer - ((this.steerRate * MathUtil.tickMillis()) / 1000), -65536, 65536);
            } else if ((this.parent.inputBits & 2) != 0) {
                this.steer = MathUtil.clamp(this.steer + ((this.steerRate * MathUtil.tickMillis()) / 1000), -65536, 65536);
            } else if (this.steer > 0) {
                this.steer = MathUtil.clamp(this.steer - ((this.steerRate * MathUtil.tickMillis()) / 1000), 0, 65536);
            } else if (this.steer < 0) {
                this.steer = MathUtil.clamp(this.steer + ((this.steerRate * MathUtil.tickMillis()) / 1000), -65536, 0);
            }
        }
        // Leaving the pit is only possible from the refilling state and stops refilling.
        if ((this.parent.inputBits & 8) != 0 && this.parent.aiState == 3) {
            Racer racer = this.parent;
            racer.aiState = 4;
            racer.vehicle.refueling = false;
        }
        int oldLanePos = this.lanePos;
        int oldMid = this.trackPos + 10922;
        int traveled = (this.speed * MathUtil.tickMillis()) / 1000;
        this.animDistance += traveled;
        // The animation frame advances every 13107 (0.2) of distance, cycling 0, 1, 2.
        if (this.animDistance > 13107) {
            this.animDistance = 0;
            this.animStep = MathUtil.modPositive(this.animStep + 1, 0, 2);
        }
        int newTrackPos = this.trackPos + traveled;
        int lane;
        if (this.state == 2) {
            lane = this.lanePos + (this.slide * MathUtil.tickMillis()) / 1000;
        } else {
            lane = this.lanePos + MathUtil.multiplyFixed(traveled, lateralRate());
        }
        // The curve drags the car sideways in proportion to distance, so standing still gives no
        // drift.
        lane += MathUtil.multiplyFixed(traveled, negatedPull(MathUtil.curvatureAt(this.trackPos, curSection)));
        int from = MathUtil.min(lane - 32768, this.lanePos - 32768);
        int to = MathUtil.max(lane + 32768, this.lanePos + 32768);
        // A nonzero correction means the car hit the roadside; damage grows with speed.
        int rail = MathUtil.getMaxOffset(from, to, newTrackPos, newTrackPos + 21845, oldLanePos, oldMid, curSection);
        lane += rail;
        if (rail != 0) {
            this.energy = MathUtil.clamp(this.energy - MathUtil.multiplyFixed(this.speed, 65536 * MathUtil.tickMillis() / 1000), 0, this.maxEnergy);
            if (this == MathUtil.getPlayer()) {
                MathUtil.vibrate();
                MathUtil.startShake(100, 5);
            }
        }
        int edgePush = MathUtil.getBoundaryOffset(lane - 32768, lane + 32768, this.trackPos, curSection);
        lane += edgePush;
        // A full 65536 result is a head-on obstacle hit; a smaller nonzero value is a glancing
        // lateral push.
        int[] result = MathUtil.findNearbySegments(this.trackPos + 21845, newTrackPos + 21845, this.lanePos, lane, 65536, this.nearbyHint);
        int impact = 0;
        this.nearbyHint = result[2];
        if (result[0] == 65536) {
            // Head-on: damage is 1.5 times speed, the car stops, and the track position is set
            // back by result[1].
            this.energy = MathUtil.clamp(this.energy - 3 * MathUtil.multiplyFixed(this.speed, 32768), 0, this.maxEnergy);
            impact = 3 * this.speed >> 16;
            this.speed = 0;
            this.state = 1;
            this.stateTime = 0;
            this.trackPos = newTrackPos + result[1];
        } else {
            if (result[0] != 0) {
                this.energy = MathUtil.clamp(this.energy - MathUtil.multiplyFixed(this.speed, 16384), 0, this.maxEnergy);
                impact = this.speed >> 16;
            }
            this.lanePos = lane + result[0];
            this.trackPos = newTrackPos;
        }
        if (impact != 0 && this == MathUtil.getPlayer()) {
            MathUtil.vibrate();
            MathUtil.startShake(100, impact);
        }
        if (this.refueling) {
            // Refill runs at 10.0 per second while both fuel and condition are short, and at 20.0
            // per second once either is full.
            if (this.fuelLevel != this.maxFuel && this.energy != this.maxEnergy) {
                this.fuelLevel = MathUtil.clamp(this.fuelLevel + ((655360 * MathUtil.tickMillis()) / 1000), 0, this.maxFuel);
                this.energy = MathUtil.clamp(this.energy + ((655360 * MathUtil.tickMillis()) / 1000), 0, this.maxEnergy);
            } else {
                this.fuelLevel = MathUtil.clamp(this.fuelLevel + ((1310720 * MathUtil.tickMillis()) / 1000), 0, this.maxFuel);
                this.energy = MathUtil.clamp(this.energy + ((1310720 * MathUtil.tickMillis()) / 1000), 0, this.maxEnergy);
            }
            this.refuelTime += MathUtil.tickMillis();
        } else {
            // Fuel use per distance goes from fuelUseSmooth on smooth ground to fuelUseRough on
            // rough ground.
            this.fuelLevel = MathUtil.clamp(this.fuelLevel - MathUtil.multiplyFixed(traveled, MathUtil.lerpFixed(this.fuelUseSmooth, this.fuelUseRough, roughAvg)), 0, this.maxFuel);
        }
        this.lastSection = curSection;
    }

    /**
     * Relative position for a contact: 1 or 2 when the cars are side by side (1 when this car's lower
     * edge lies within the other car), 3 when this car is behind, 4 when it is ahead.
     */
    public int compareOrder(Racer other) {
        int thisFrom = this.lanePos - 32768;
        int otherFrom = other.lanePos - 32768;
        int otherTo = other.lanePos + 32768;
        // Positions are from the previous move; each car is 21845 long along the track.
        int thisEnd = this.prevTrackPos + 21845;
        int thisStart = this.prevTrackPos;
        int otherEnd = other.prevTrackPos + 21845;
        // Overlapping lengthwise means side by side; otherwise the one with the smaller end is
        // behind.
        if (MathUtil.isInRange(thisEnd, other.prevTrackPos, otherEnd) || MathUtil.isInRange(otherEnd, thisStart, thisEnd)) {
            return MathUtil.isInRange(thisFrom, otherFrom, otherTo) ? 1 : 2;
        }
        return thisEnd < otherEnd ? 3 : 4;
    }

    /** Applies a contact of the kind returned by {@link #compareOrder(Racer)}; 0 means no contact. */
    public void collide(Racer other, int type) {
        if (type != 0) {
            int speedDiff = MathUtil.abs(this.speed - other.speed);
            if (this == MathUtil.getPlayer() || other == MathUtil.getPlayer()) {
                if (speedDiff > 458752) {
                    MathUtil.vibrate();
                }
                MathUtil.startShake(100, speedDiff >> 16);
            }
            // Types 3 and 4 are rear-end hits: the rear car takes damage, is put 27306 behind the
            // front car and gets 90% of its speed.
            if (type != 1 && type != 2) {
                if (type == 3) {
                    int inflicted = MathUtil.multiplyFixed(speedDiff, 32768);
                    this.energy = MathUtil.clamp(this.energy - inflicted, 0, this.maxEnergy);
                    this.speed = other.speed - MathUtil.multiplyFixed(other.speed, 6553);
                    this.trackPos = other.trackPos - 27306;
                } else if (type == 4) {
                    int inflicted = MathUtil.multiplyFixed(speedDiff, 32768);
                    // Clamped by this car's maxEnergy; both cars use the same maximum after init.
                    other.energy = MathUtil.clamp(other.energy - inflicted, 0, this.maxEnergy);
                    other.speed = this.speed - MathUtil.multiplyFixed(this.speed, 6553);
                    other.trackPos = this.trackPos - 27306;
                }
            } else {
                // The faster car slides 1/15 and the slower 1/12 of the speed difference plus 1.0,
                // per 200 ms, in opposite directions.
                int slideBase = MathUtil.abs(this.speed - other.speed) + 65536;
                if (this.speed > other.speed) {
                    this.slide = MathUtil.multiplyFixed(slideBase, 4369) * 1000 / 200;
                    other.slide = -MathUtil.multiplyFixed(slideBase, 5461) * 1000 / 200;
                } else {
                    this.slide = MathUtil.multiplyFixed(slideBase, 5461) * 1000 / 200;
                    other.slide = -MathUtil.multiplyFixed(slideBase, 4369) * 1000 / 200;
                }
                if (type == 2) {
                    this.slide = -this.slide;
                    other.slide = -other.slide;
                }
                int hit = MathUtil.multiplyFixed(speedDiff, 13107);
                this.energy = MathUtil.clamp(this.energy - hit, 0, this.maxEnergy);
                other.energy = MathUtil.clamp(other.energy - hit, 0, this.maxEnergy);
                this.steer = 0;
                other.steer = 0;
                if (this.state == 0) {
                    this.state = 2;
                    this.stateTime = 0;
                }
                if (other.state == 0) {
                    other.state = 2;
                    other.stateTime = 0;
                }
                // Both cars leave a side contact at their average speed.
                int avg = (this.speed + other.speed) / 2;
                this.speed = avg;
                other.speed = avg;
                int latDiff = 65536 - MathUtil.abs(this.lanePos - other.lanePos);
                // Pushes the cars apart by half their overlap plus 5 so they no longer touch.
                int push = latDiff / 2 + 5;
                if (type == 1) {
                    this.lanePos += push;
                    other.lanePos -= push;
                } else {
                    this.lanePos -= push;
                    other.lanePos += push;
                }
            }
            if (this.parent.kind == 1) {
                this.parent.onContact(type);
            }
            if (other.parent.kind == 1) {
                // The other car sees the mirrored contact: side 1 and 2 swap, and behind and ahead
                // swap.
                switch (type) {
                    case 1:
                        other.parent.onContact(2);
                        return;
                    case 2:
                        other.parent.onContact(1);
                        break;
                    case 3:
                        other.parent.onContact(4);
                        return;
                    case 4:
                        other.parent.onContact(3);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /** Steering mapped to 0..8. */
    public int steerFrame() {
        // 14563 spreads the range -65536..65536 over nine steps, e.g. steer 0 gives 4.
        return MathUtil.clamp((this.steer + 65536) / 14563, 0, 8);
    }

    /** Current lap, starting at 1; 1 while behind the start line. */
    public int currentLap() {
        if (this.trackPos < 0) {
            return 1;
        }
        // Integer division gives the completed laps, so position 0 starts lap 1.
        return (this.trackPos / MathUtil.trackLength) + 1;
    }

    /** Position in the race by track position, 1 = leading; always 1 in game mode 1. */
    public int rank() {
        if (MathUtil.gameMode == 1) {
            return 1;
        }
        int rankNum = 1;
        boolean firstOfTie = true;
        // Cars at equal position before this one in the array rank ahead, so ties get distinct
        // places.
        for (int i = MathUtil.actors.length - 1; i >= 0; i--) {
            if (this.trackPos < MathUtil.actors[i].trackPos) {
                rankNum++;
            } else if (this.trackPos == MathUtil.actors[i].trackPos) {
                if (this == MathUtil.actors[i]) {
                    firstOfTie = false;
                }
                if (firstOfTie) {
                    rankNum++;
                }
            }
        }
        return rankNum;
    }

    /** Returns the text with id {@code index + 2}. */
    public static String nameOf(int index) {
        String[] names = {
                MathUtil.getString(2), MathUtil.getString(3), MathUtil.getString(4), MathUtil.getString(5),
                MathUtil.getString(6), MathUtil.getString(7), MathUtil.getString(8), MathUtil.getString(9),
                MathUtil.getString(10), MathUtil.getString(11), MathUtil.getString(12), MathUtil.getString(13),
                MathUtil.getString(14), MathUtil.getString(15), MathUtil.getString(16), MathUtil.getString(17),
                MathUtil.getString(18), MathUtil.getString(19), MathUtil.getString(20), MathUtil.getString(21),
                MathUtil.getString(22), MathUtil.getString(23)
        };
        // Valid indexes are 0..21.
        return names[index];
    }

    /** Makes this racer the driver of {@code vehicleIn}. */
    public void attach(int kindIn, Racer vehicleIn, String label, int teamIn) {
        this.kind = kindIn;
        this.vehicle = vehicleIn;
        // Links both ways: the car's parent becomes this driver.
        this.vehicle.parent = this;
        this.label = label;
        this.champPoints = 0;
        this.teamIndex = teamIn;
        clearAi();
    }

    private void clearAi() {
        this.inputBits = 0;
        this.aiState = 0;
        this.lastCurve = 0;
        this.pathBlocked = false;
    }

    /** Picks a target lane within the bounds, up to five tries, until no car blocks the way to it. */
    private boolean chooseTarget(int curveHere, int curveAhead, int lookAhead) {
        int tries = 0;
        boolean unblocked;
        while (true) {
            // The first try aims at the range edge matching both curves, or the middle when they
            // disagree; later tries are random.
            if (tries != 0 || (curveAhead == 0 && curveHere == 0)) {
                this.targetLane = MathUtil.randomRange(MathUtil.random, this.leftBound, this.rightBound);
            } else if ((curveAhead > 0 && curveHere < 0) || (curveAhead < 0 && curveHere > 0)) {
                this.targetLane = (this.rightBound + this.leftBound) / 2;
            } else if (curveAhead > 0 || curveHere > 0) {
                this.targetLane = this.rightBound;
            } else {
                this.targetLane = this.leftBound;
            }
            int targetPos = this.targetLane;
            unblocked = true;
            if (!this.vehicle.ghost) {
                int lo = (MathUtil.min(this.vehicle.lanePos, targetPos) - 32768) - 10922;
                int hi = MathUtil.max(this.vehicle.lanePos, targetPos) + 32768 + 10922;
                for (int idx = MathUtil.actors.length - 1; idx >= 0; idx--) {
                    Racer other = MathUtil.actors[idx];
                    // A car counts as blocking if it is within one car length, or slower and ahead
                    // within the look-ahead.
                    if (other != this.vehicle && (MathUtil.abs(other.trackPos - this.vehicle.trackPos) < 21845 || (MathUtil.isInRange(other.trackPos - this.vehicle.trackPos, 0, lookAhead) && this.vehicle.speed > other.speed))) {
                        if (MathUtil.isInRange(other.lanePos - 32768, lo, hi) || MathUtil.isInRange(other.lanePos + 32768, lo, hi)) {
                            unblocked = false;
                            break;
                        }
                    }
                }
            }
            // Gives up after five tries and returns false if every target was blocked.
            if (++tries >= 5 || unblocked) {
                break;
            }
        }
        return unblocked;
    }

    /** Sets the lane range to aim for in the given segment; in a curve it narrows toward the outer side. */
    private void computeBounds(int curveValue, int roadElement) {
        if (curveValue == 0) {
            this.leftBound = 87380 + MathUtil.elementBounds[roadElement * 2];
            this.rightBound = MathUtil.elementBounds[(roadElement * 2) + 1] - 87380;
            return;
        }
        // 174760 is both 87380 margins; a curve sharper than 1.0 shrinks the width down to at
        // least 10922 at 3.0.
        int width = ((MathUtil.elementBounds[(roadElement * 2) + 1] - MathUtil.elementBounds[roadElement * 2]) - 174760);
        int narrowed = MathUtil.abs(curveValue) > 65536 ? MathUtil.max(MathUtil.lerpFixed(width, 0, MathUtil.divideFixed(MathUtil.abs(curveValue) - 65536, 131072)), 10922) : width;
        if (curveValue > 0) {
            this.rightBound = MathUtil.elementBounds[(roadElement * 2) + 1] - 87380;
            this.leftBound = this.rightBound - narrowed;
            return;
        }
        this.leftBound = 87380 + MathUtil.elementBounds[roadElement * 2];
        this.rightBound = this.leftBound + narrowed;
    }

    /** Steering bit that moves the driven car toward {@code pos}, or 0 within {@code gap}. */
    private int sideOf(int pos, int gap) {
        int d = pos - this.vehicle.lanePos;
        if (MathUtil.abs(d) > gap) {
            return d > 0 ? 2 : 1;
        }
        return 0;
    }

    /** Reacts to a contact as a computer driver. */
    private void onContact(int contactType) {
        if (MathUtil.gameMode == 1) {
            MathUtil.onTutorialContact();
        }
        if (contactType != 1) {
            if (contactType == 2) {
                // Contact of type 2 moves the target one half width toward the lower side, within
                // bounds, and holds it 500 ms.
                this.targetLane = MathUtil.max(this.vehicle.lanePos - 32768, this.leftBound);
                this.decisionTimer = 500;
                return;
            } else if (contactType == 3) {
                // Being hit from behind makes the driver brake and decide again after 200 ms.
                this.pathBlocked = true;
                this.decisionTimer = 200;
                return;
            } else {
                return;
            }
        }
        // Contact of type 1 moves the target toward the higher side.
        this.targetLane = MathUtil.min(this.vehicle.lanePos + 32768, this.rightBound);
        this.decisionTimer = 500;
    }
}
