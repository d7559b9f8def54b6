/*
 * Runs a racing game's menus, season, demo and two-device link play from static state. Menu
 * methods set current_state and gameMode, then call openScreen or showDialog. The build methods
 * create the cars, drivers and standings arrays that drawRace and drawSetupCars pass to initRace.
 * At the end of a race, updateSeeking sorts race times into standings, awards positionPoints and
 * records unlocks in slow and records in bestTimes. The link side is a linkState machine: each
 * step starts a BluetoothLink worker thread, and updateLink polls handleNetwork, whose parsed
 * packets move the menus forward on both devices.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
   public static MainCanvas canvas;
   private static int counter;
   private static int[] wideTable = new int[66];
   private static int[] smallTable = new int[8];
   private static final byte[] byteData;
   private static final Object[] objectData;
   private static int cursor;
   private static final short[][] shortData;
   private static final byte[][] byteRows;
   private static final int[] intData;
   private static final byte[][] byteGrid;
   private static final int[][] intGrid;
   public static final int[] sharedTable;
   public static final int[] sharedValues;
   private static final int[] privateValues;
   public static final int[][] sharedGrid;
   /**
    * Steps seen in this class: 0 after closeLink, 1 device search, 2 service search, 3 connecting,
    * 4 waiting for the opponent, 5 connected, 6 hosting.
    */
   public static int linkState;
   public static String errorMessage;
   public static Object sharedObject;
   public static BluetoothLink link;
   public static boolean soundOn;
   /**
    * Being volatile, a write from one thread is seen by reads on other threads without extra
    * locking.
    */
   public static volatile byte[] incoming;
   private static L2CAPConnectionNotifier server;
   /**
    * Discoverable mode read in startServer before it is changed, so closeServer can put it back.
    */
   private static int savedDiscoverable;
   public static final int[] cameraPos;
   private static int centerY;
   private static int centerX;
   /**
    * Counts down by MainCanvas.frameDelta() in centerOn; while it is above zero the view is shaken
    * by up to shakeAmplitude pixels each way.
    */
   private static int shakeTime;
   private static int shakeAmplitude;
   private static final int[] gridOrder;
   /**
    * Per-track flags, where 1 marks a track unlocked. finishRace sets a track's flag and
    * finishDemo sets slot 17; isModeAvailable and isTrackAvailable read them.
    */
   public static int[] slow;
   /**
    * Record time per track, where 0 means no record yet; see compareBestTime and formatTimeValue.
    */
   public static int[] bestTimes;
   private static final int[] positionPoints;
   public static boolean suspended;
   public static int gameMode;
   public static int current_state;
   public static int track;
   private static int tracksDone;
   public static int command;
   public static int hasLives;
   public static String opponentName;
   private static Car[] cars;
   private static Car[] drivers;
   /**
    * Indexes into cars, in order of finish or grid.
    */
   private static int[] standings;
   public static int refreshTime;
   public static Random random;
   /**
    * Byte drawn in openCarMenu and used to reseed random, so the same sequence can be reproduced
    * from the stored byte.
    */
   public static byte raceSeed;
   private static final String[] texts;
   private static final int[] extraTable;
   private static int auxIndex;
   private static int auxCount;
   private static boolean primaryFlag;
   private static boolean secondaryFlag;
   private static long timestamp;
   private static final int[] rowTable;
   public static int scratchValue;
   private static int[] scratchArray;
   public static int publicIndex;
   public static int[] sharedArray;
   private static int[] tempArray;
   private static int[] workArray;
   private static final int[][] matrix;
   public static int rowCount;
   public static int columnCount;
   public static Car[] raceEntries;
   public static int linkFlags;
   public static int packetType;
   public static int phase;
   public static int spareWord;
   public static int channel;
   /**
    * Received packet: byte 0 must equal channel before it is parsed, and payload starts at byte 2.
    */
   public static byte[] currentUnit;
   public static int extraCount;
   public static boolean receivedPacket;
   private static byte[] byteBuffer;
   private static int[] firstBuffer;
   private static int[] secondBuffer;
   private static int[] thirdBuffer;
   private static int[] fourthBuffer;
   public static int startValue;
   public static int endValue;
   public static String playerName = "";
   private static final int[] constTable;
   private static int[] indexArray;
   public static int limit;
   public static int minimum;
   public static int maximum;
   public static int total;
   public static int amount;
   public static int quantity;
   private static int[] keysList;
   private static int[] valuesList;
   private static int[] orderList;
   private static int[] flagsList;
   private static final int[] fixedTable;
   public static int width;
   public static int height;
   public static int option;
   private static int[] leftArray;
   private static int[] rightArray;
   private static final int[] defaultTable;
   public static final int[] startPositions;
   public static Random shakeRandom;
   private static int lapCounter;
   private static final int[] lapTable;
   public static int advanceKey;
   private static int trackTimer;
   public static String statusText;
   private static final int maxValue;
   private static int elapsed;
   private static int delay;
   private static int frame;
   private static int step;
   private static int phaseCount;
   private static int stage;
   private static int round;
   private static int turn;
   private static int score;
   private static int bonus;
   
   private static void startClient()
   {
      // Clearing soundOn puts the later link branches (openCarMenu, selectTrack, endGame,
      // parseReceivedPacket) on their non-hosting path.
      soundOn = false;
      searchForDevices();
   }
   
   private static void searchForDevices()
   {
      // linkState is set before the worker starts, so updateLink already sees the new step even if
      // the thread finishes at once.
      linkState = 1;
      new Thread(new BluetoothLink(3)).start();
   }
   
   private static void searchForServices()
   {
      linkState = 2;
      new Thread(new BluetoothLink(4)).start();
   }
   
   private static void openConnection()
   {
      linkState = 3;
      new Thread(new BluetoothLink(5)).start();
   }
   
   private static void startHosting()
   {
      linkState = 6;
      new Thread(new BluetoothLink(6)).start();
   }
   
   private static void cancelInquiry()
   {
      BluetoothLink.cancelInquiry();
   }
   
   private static void cancelServiceSearch()
   {
      BluetoothLink.cancelServiceSearch();
   }
   
   /**
    * Steps 0 to 3 are left to the worker threads and their callbacks. In step 4 a poll result of 0
    * moves to step 5 and shows a dialog. In step 5 the link is polled only while isBusy(-1) is
    * false and the game is not suspended. Step 6 does nothing here.
    */
   private static void updateLink()
   {
      if(linkState != 0 && linkState != 1 && linkState != 2 && linkState != 3)
      {
         if(linkState == 4)
         {
            // handleNetwork returns 0 on every path, so this switch always takes case 0.
            switch(handleNetwork())
            {
            case 0:
               linkState = 5;
               showDialog(24,200,2);
               return;
            case 3:
               startHosting();
               break;
            default:
               break;
            }
            return;
         }
         if(linkState != 6 && linkState == 5 && !isBusy(-1) && !suspended)
         {
            handleNetwork();
         }
      }
   }
   
   private static void closeLink()
   {
      // Every failure is swallowed, including one from a connection that was never opened, so
      // linkState always ends at 0.
      try 
      {
        closeServer();
        ((Connection)BluetoothLink.connection).close();
      } 
      catch (Exception ex) 
      {
      }
      linkState = 0;
   }
   
   private static void waitForOpponent()
   {
      showDialog(24,306,0);
      linkState = 4;
   }
   
   private static void disconnect()
   {
      closeLink();
      // The message depends on whether the game was in menu state 8 when the link dropped.
      if(getMenuState() == 8)
      {
         showDialog(24,214,1);
      }
      else
      {
         showDialog(24,301,1);
      }
   }
   
   // big-endian 32-bit value
   private static int readInt(byte[] arr,int pos)
   {
       // Reads four bytes from pos, most significant first, e.g. 00 00 01 02 gives 258. It needs
       // pos+3 to be inside arr.
       int i = 0;
       i<<=8; i+=(arr[pos++]&0xFF);
       i<<=8; i+=(arr[pos++]&0xFF);
       i<<=8; i+=(arr[pos++]&0xFF);
       i<<=8; i+=(arr[pos]&0xFF);
       return i;
   }
   
   private static void writeInt(int value,byte[] arr,int pos)
   {
       // Inverse of readInt, e.g. 258 is written as 00 00 01 02. The byte cast keeps only the low
       // 8 bits, so the sign extension from >>24 on negative values does no harm.
       arr[pos++]=(byte)((value&0xFF000000)>>24);
       arr[pos++]=(byte)((value&0x00FF0000)>>16);
       arr[pos++]=(byte)((value&0x0000FF00)>>8);
       arr[pos]=(byte) ((value&0x000000FF)>>0);
   }
   
   public static final void onConnected()
   {
      // A finished connection goes straight into link mode through practice().
      linkState = 5;
      practice();
   }
   
   public static void onInquiryError(int id)
   {
      // Error id 8 gets its own dialog. Any other id first stores errorName(id) in statusText
      // before dialog 304.
      if(id == 8)
      {
         showDialog(24,301,0);
      }
      else
      {
         statusText = errorName(id);
         showDialog(24,304,0);
      }
   }
   
   /**
    * Called when the device search finds nothing.
    */
   public static void onNoDevices()
   {
      showDialog(24,310,0);
   }
   
   public static void onServiceSearchError(int id)
   {
      // Same split as onInquiryError: id 8 shows dialog 301, and other ids set statusText and show
      // dialog 304.
      if(id == 8)
      {
         showDialog(24,301,0);
      }
      else
      {
         statusText = errorName(id);
         showDialog(24,304,0);
      }
   }
   
   public static void onNoService()
   {
      showDialog(24,307,0);
   }
   
   public static void onConnectError(int id)
   {
      // Same split as the other error callbacks, for a failed connection attempt.
      if(id == 8)
      {
         showDialog(24,301,0);
      }
      else
      {
         statusText = errorName(id);
         showDialog(24,304,0);
      }
   }
   
   /**
    * Returns 0 after a client has connected, 1 if the local Bluetooth stack fails, 2 on a security
    * refusal, 3 if the discoverable change or Connector.open fails or accepting fails;
    * errorMessage holds the text of any failure. Through acceptConnection it blocks in
    * acceptAndOpen until a client arrives.
    */
   public static final int startServer()
   {
      LocalDevice device;
      try
      {
          device = LocalDevice.getLocalDevice();
          // The old mode is saved before it is changed, so closeServer can restore it.
          savedDiscoverable = device.getDiscoverable();
       // A false return from setDiscoverable is treated as failure only if the device then reports
       // neither the requested mode nor 0.
       if(!device.setDiscoverable(10390323)&&device.getDiscoverable()!= 10390323&&device.getDiscoverable()!=0)
       {
                     errorMessage=(new StringBuffer()).append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x").append(Integer.toString(device.getDiscoverable(),16)).toString();
                      return 3;
       }
      }
      catch(BluetoothStateException bluetoothstateexception)
      {
          errorMessage = bluetoothstateexception.toString();
          return 1;
      }
      try
      {
          server = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:177c33e0635411dbbd130800200c9a66;ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false;name=FORMULA");
      }
      catch(SecurityException securityexception)
      {
          errorMessage = securityexception.toString();
          return 2;
      }
      catch(IOException ioexception)
      {
          errorMessage = (new StringBuffer()).append("Connector.open: ").append(ioexception.toString()).toString();
          return 3;
      }
          // The service record attribute is set after the notifier exists, because getRecord needs
          // the notifier, and before clients are accepted.
          device.getRecord(server).setAttributeValue(8, new DataElement(8, 255L));
          return acceptConnection();
   }
   
   public static final int acceptConnection() 
   {
      try
      {
          // acceptAndOpen blocks the calling thread until a client connects.
          L2CAPConnection l2capconnection = server.acceptAndOpen();
          // The accepted connection is wrapped and kept in link, then served on its own thread
          // while this call returns 0.
          link = new BluetoothLink(l2capconnection);
          (new Thread(link)).start();
          errorMessage = null;
          return 0;
      }
      catch(BluetoothStateException bluetoothstateexception)
      {
          errorMessage = (new StringBuffer()).append("acceptAndOpen: ").append(bluetoothstateexception.toString()).toString();
          return 2;
      }
      catch(IOException ioexception)
      {
          errorMessage = ioexception.toString();
          return 3;
      }
   }
   
   private static void closeServer()
   {
      try
      {
         if(server != null)
         {
            server.close();
         }
         // Runs even when server is null, so the saved discoverable mode is always put back if the
         // device can be reached.
         LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
      }
      catch(Exception exception) { }
      
   }
   
   private static void resetCurTime()
   {
      shakeTime = 0;
      shakeAmplitude = 0;
   }
   
   // keeps the stronger of the running and the requested shake
   public static final void updateTimer(int time,int amplitude)
   {
      if(amplitude>0&&(shakeTime<=0||amplitude>shakeAmplitude))
      {
         shakeTime = time;
         shakeAmplitude = amplitude;
      }
   }
   
   /**
    * Perspective projection: x and y offsets from cameraPos are divided by the depth along z,
    * scaled by a constant and shifted down 16 bits. Screen y is centerY minus the result because
    * screen rows grow downward. It writes arr[0] and arr[1].
    */
   private static void drawScene(int[] arr,int[] vec)
   {
      int depth = vec[2]-cameraPos[2];
      int dx = fixedDiv(vec[0]-cameraPos[0],depth);
      arr[0] = centerX+(fixedMul(6291456,dx)>>16);
      int dy = fixedDiv(vec[1]-cameraPos[1],depth);
      arr[1] = centerY-(fixedMul(6291456,dy)>>16);

   }
   
   /**
    * Same x projection as drawScene, for one coordinate.
    */
   private static int projectX(int x,int z)
   {
      int depth = z-cameraPos[2];
      return centerX+(fixedMul(6291456,fixedDiv(x-cameraPos[0],depth))>>16);
   }
   
   /**
    * Same y projection as drawScene, for one coordinate.
    */
   private static int projectY(int y,int z)
   {
      int depth = z-cameraPos[2];
      return centerY-(fixedMul(6291456,fixedDiv(y-cameraPos[1],depth))>>16);
   }
   
   private static void centerOn(Car car)
   {
      // The centre is reset every call before projecting, because drawScene reads centerX and
      // centerY.
      centerY = 160;
      centerX = 120;
      int arr[] = new int[2];
      drawScene(arr,new int[] { car.posX, car.posY, car.posZ });
      if(shakeTime>0)
      {
         shakeTime-=MainCanvas.frameDelta();
         // Random offsets in [-shakeAmplitude, shakeAmplitude], drawn from shakeRandom so the
         // shake does not disturb the race's random sequence.
         centerY+=randomRange(shakeRandom,-shakeAmplitude,shakeAmplitude);
         centerX+=randomRange(shakeRandom,-shakeAmplitude,shakeAmplitude);
      }
      // Moves the centre so the car's projected y lands on row 311. E.g. a projection of 200 gives
      // centerY 160+111 = 271, plus any shake.
      centerY+=311-arr[1];
   }
   
   private static final void placeCarsShuffled()
   {
      int arr[] = new int[cars.length];
      System.arraycopy(standings, 0, arr, 0, arr.length);
      int indexes[] = new int[cars.length];
      for(int p = cars.length;--p>=0;)
         indexes[p]=-cars[p].driver.points;
      sortByKeys(arr,indexes);
      // Fifteen random swaps of neighbouring slots, so the grid roughly follows points but varies
      // from run to run.
      for(int p = 15;--p>=0;)
      {
         int s=randomRange(random,0,cars.length-1);
         int tmp = arr[s];
         arr[s] = arr[s+1];
         arr[s+1] = tmp;
      }
      int a = 0;
      int start_x = startPositions[track];
      for(int p = 0;p<cars.length;p++)
      {
         // Only cars whose driver.control is 1 get grid slots. Counter a counts only placed cars,
         // so each one stands 491 behind the previous with no gaps.
         if(cars[arr[p]].driver.control==1)
         {
            cars[arr[p]].configure(start_x-a*491,0x00010000,0x00010F5C,0x00010000,0x000C0000);
            a++;
         }
      }
   }
   
   /**
    * Same placement as placeCarsShuffled, but in the current standings order with no shuffle.
    */
   private static final void updateLeaders()
   {
      int a = 0;
      int start_x = startPositions[track];
      for(int p = 0;p<cars.length;p++)
      {
         if(cars[standings[p]].driver.control==1)
         {
            cars[standings[p]].configure(start_x-a*491,0x00010000,0x00010F5C,0x00010000,0x000C0000);
            a++;
         }
      }
   }
   
   private static void jumpToLastTrack()
   {
      track = 16;
      tracksDone = 16;
      beginTrack();
   }
   
   private static void startDemo()
   {
      gameMode = 0;
      current_state = 10;
      suspended = false;
      track = 17;
      // Track 17 is the demo track; finishDemo marks slot 17 of slow.
      rollRandomOutcome(track);
      buildDefaultCars();
      startDemoRace();
   }
   
   /**
    * Mode 0 is always open. Mode 1 opens once any of tracks 0 to 16 is unlocked; the loop starts
    * at 16 because of the pre-decrement. Any other mode needs slot 17.
    */
   private static boolean isModeAvailable(int mode)
   {
      if(mode==0)
      {
            return true;
      }
      if(mode == 1)
      {
         int i1=17;
         while(--i1 >= 0)
         {
            if(slow[i1] == 1)
               return true;
         }
         return false;
      }
      if(slow[17] == 1)
         return true;
      else
         return false;
   }

   private static boolean isTrackAvailable(int id)
   {
      // Link mode (gameMode 3) offers every track.
      if(gameMode == 3)
         return true;
      if(slow[id] == 1)
         return true;
      else
         return false;
   }
   
   private static String formatTimeValue(int v)
   {
      if(bestTimes[v] == 0)
         return "--:--.--";
      else
         return formatTime(bestTimes[v]);
   }
   
   private static int[] teamScores()
   {
      // Eleven team totals, so every driver's team must be in 0..10.
      int arr[] = new int[11];
      for(int p = 0;p<drivers.length;p++)
      {
         arr[drivers[p].team]+=drivers[p].points;
      }

      return arr;
   }
   
   private static int[] getStandings()
   {
      return standings;
   }
   
   private static int getLocalTeam()
   {
      return getLocalCar().driver.team;
   }
   
   /**
    * Returns 0 when no record exists, -1 when the record is already at or below the new time, and
    * otherwise how much faster the new time is. E.g. record 6000 and new 5800 give 200. finishRace
    * stores the new time when the result is 0 or more.
    */
   private static int compareBestTime(int v,int other_v)
   {
      if(bestTimes[v]==0)
      {
         return 0;
      }
      if(bestTimes[v]<=other_v)
      {
         return -1;
      }
      else
      {
         return bestTimes[v]-other_v;
      }

   }
   
   private static void qualify()
   {
      gameMode = 1;
      suspended = false;
      prepareSeason();
      openStartMenu();
   }
   
   private static void practice()
   {
      gameMode = 3;
      prepareSeason();
      suspended = false;
      initLinkGame();
      openStartMenu();
   }
   
   /**
    * Season mode starts again from track 0 and saves progress at once.
    */
   private static void race2()
   {
      gameMode = 2;
      track = 0;
      tracksDone = 0;
      suspended = false;
      rollRandomOutcome(track);
      prepareSeason();
      saveProgress();
      openStartMenu();
   }
   
   private static void openStartMenu()
   {
      current_state = 1;
      openScreen(265,12);
   }
   
   private static void openTeamMenu()
   {
      current_state = 2;
      openScreen(269,12);
   }
   
   private static void openLinkTeamMenu()
   {
      current_state = 16;
      openScreen(269,12);
   }
   
   private static void openCarMenu()
   {
      current_state = 3;
      // In link mode the non-hosting device sends a join request and waits on screen 312.
      // Otherwise a seed from 0 to 100 is drawn and applied.
      if(gameMode==3 && !soundOn)
      {
         sendJoinRequest();
         openScreen(312,2);
      }
      else
      {
         raceSeed = (byte)randomRange(random,0,100);
         // The non-hosting side reseeds from byte 4 of a type 2 packet in parseReceivedPacket, so
         // both devices can follow one sequence.
         random.setSeed(raceSeed);
         openScreen(266,12);
      }
   }
   
   private static void openLinkCarMenu()
   {
      current_state = 17;
      if(gameMode==3 && !soundOn)
      {
         sendJoinRequest();
         openScreen(312,2);
      }
      else
      {
         raceSeed = (byte)randomRange(random,0,100);
         random.setSeed(raceSeed);
         openScreen(266,12);
      }
   }
   
   private static void openTrackMenu()
   {
      // Link mode rebuilds the two-car field every time this menu opens.
      if(gameMode==3)
         buildTwoCarRace();
      current_state = 4;
      openScreen(267,12);
   }
   
   private static void openLinkGarage()
   {
      current_state = 5;
      openScreen(268,12);
   }
   
   private static void openGarage()
   {
      current_state = 6;
      openScreen(268,12);
   }
   
   private static void showQualifyResults()
   {
      // Arriving straight from qualifying (state 9) plays a sound and uses mode 2. refreshTime
      // always mirrors openScreen's second argument.
      if (current_state==9)
      {
         playSound(65);
         openScreen(272,2);
         refreshTime = 2;
      }
      else
      {
         openScreen(272,12);
         refreshTime = 12;
      }
      current_state = 11;
   }
   
   private static void showRaceResults()
   {
      // Same split as showQualifyResults, keyed on the racing state 8.
      if(current_state==8)
      {
         playSound(65);
         openScreen(273,2);
         refreshTime = 2;
      }
      else
      {
         openScreen(273,12);
         refreshTime = 12;
      }

      current_state = 12;
   }
   
   private static void showStandings()
   {
      current_state = 13;
      openScreen(274,12);
   }
   
   private static void showTeamStandings()
   {
      current_state = 14;
      openScreen(275,12);
   }
   
   private static void showFinalResults()
   {
      current_state = 15;
      openScreen(276,12);
   }
   
   private static final void finishRace()
   {
      // Entry indexes are sorted by raceTime, and the sorted order becomes the new standings.
      int i1[] = new int[raceEntries.length];
      int amp[] = new int[raceEntries.length];
      for( int i2 = raceEntries.length;--i2 >= 0;)
      {
         amp[i2] = raceEntries[i2].raceTime;
         i1[i2] = i2;
      }
      sortByKeys(i1,amp);
      standings = i1;
      for(int i2 = raceEntries.length;--i2 >= 0;)
      {
         Car driver = raceEntries[i1[i2]].driver;
         // Only the first positionPoints.length places score.
         if(i2<positionPoints.length)
         {
            driver.points += positionPoints[i2];
         }
         // A track is unlocked only for the player's own entry, and only if that entry was not
         // disqualified.
         if(driver.car==getPlayerEntry()&&slow[track]==0&&!driver.car.isDisqualified())
         {
            slow[track] = 1;
         }
      }

      if(gameMode==2||gameMode==1)
      {
         if(compareBestTime(track,getPlayerEntry().raceTime)>=0)
            bestTimes[track] = getPlayerEntry().raceTime;
      }
      if(gameMode==2)
      {
         // Only season mode counts tracks completed.
         tracksDone++;
      }
      openScreen(217,1);
   }
   
   private static final void finishQualifying()
   {
      // The existing standings array is filled in place, so it must hold at least
      // raceEntries.length slots.
      int i1[] = standings;
      int amp[] = new int[raceEntries.length];
      for( int i2 = raceEntries.length;--i2 >= 0;)
      {
         amp[i2] = raceEntries[i2].raceTime;
         i1[i2] = i2;
      }
      sortByKeys(i1,amp);
      standings = i1;
      openScreen(216,1);
   }
   
   private static final void finishDemo()
   {
      // advanceKey records whether the demo was finished without disqualification. Slot 17 is
      // saved only the first time.
      if(getPlayerEntry().isDisqualified())
      {
         advanceKey = 0;
      }
      else
      {
         advanceKey = 1;
         if(slow[17]==0)
         {
            slow[17] = 1;
            saveProgress();
         }
      }
      openScreen(215,1);
   }

   private static void updateSeeking()
   {
      // Chooses the end-of-race handler: demo, qualifying (state 9) or race.
      if(gameMode==0)
         finishDemo();
      else
      {
         if(current_state==9)
            finishQualifying();
         else
            finishRace();
      }
   }
   
   private static void setPlayerName(String msg)
   {
      // This compares references, so saveName runs unless the exact same String object is passed
      // again.
      if(playerName!=msg)
      {
         playerName = msg;
         saveName();
      }
      if(gameMode==3)
         openLinkTeamMenu();
      else
         openTeamMenu();
   }
   
   private static void focus(int i)
   {
      // The chosen index is kept in command; buildTrackCars uses it as the player's team.
      command = i;
      if(gameMode!=3)
         buildTrackCars();
      if(gameMode==2)
         openTrackMenu();
      else if(gameMode == 3)
         openLinkCarMenu();
      else
         openCarMenu();
   }
   
   private static void selectTrack(int i)
   {
      track = i;
      rollRandomOutcome(track);
      // In link mode the hosting side sends its track choice and waits on screen 313 instead of
      // moving on.
      if(gameMode==3&&soundOn)
      {
         sendTrackChoice();
         openScreen(313,2);
      }
      else
         openTrackMenu();
   }
   
   private static int getTrack()
   {
      return track;
   }
   
   private static void carSelect()
   {
      if(gameMode==3)
      {
         openLinkGarage();
      }
      else
      {
         openGarage();
      }
   }
   
   private static void endGame()
   {
      // The four garage settings are applied to the local car before it is sent or raced.
      getLocalCar().configure(getSetting(0),getSetting(1),getSetting(2),getSetting(3),0x00070000);
      if(gameMode==3)
      {
         // Each side sends its car set-up. The receiver applies it to getPlayerCar in
         // parseReceivedPacket, then starts racing in state 8.
         if(soundOn)
         {
            sendHostCar();
         }
         else
         {
            sendClientCar();
         }
         openScreen(313,2);
      }
      else
      {
         // Coming from the garage (state 6) starts qualifying in state 9, and any other path races
         // in state 8. updateSeeking later reads these states.
         if(current_state==6)
         {
            current_state = 9;
            openScreen(213,2);
         }
         else
         {
            current_state = 8;
            openScreen(212,2);
         }
            
      }
   }
   
   private static void reopenLinkGarage()
   {
      openLinkGarage();
   }
   
   private static void handleBack()
   {
      if(gameMode==2)
      {
         showStandings();
         return;
      }
      if(gameMode==3)
         openLinkTeamMenu();
      else
      {
         current_state = 0;
         showDialog(24,255,12);
      }
   }
   
   private static void skipToTeamStandings()
   {
      showTeamStandings();
   }
   
   private static void nextDriver()
   {
      // Track 16 is the last of the season, after which the final results are shown.
      if(track==16)
      {
         showFinalResults();
      }
      else
      {
      track++;
      rollRandomOutcome(track);
      openTrackMenu();
      }
   }

   private static void openMainMenu()
   {
      current_state = 0;
       showDialog(24,255,12);
   }
   
   private static void back()
   {
      // Only states 3 and 17 have a back step; other states are left unchanged.
      if(current_state ==3)
      {
         openTeamMenu();
         return;
      }
      if(current_state==17)
         openLinkTeamMenu();
      }
   
   private static void select()
   {
      if(current_state==6)
      {
         openTrackMenu();
         return;
      }
      if(gameMode==3)
         openTrackMenu();
      else
         showQualifyResults();

   }
   
   private static void continueToRaceResults()
   {
      showRaceResults();
   }
   
   private static void continueToStandings()
   {
      showStandings();
   }
   
   private static void continueToTeamStandings()
   {
      showTeamStandings();
   }
   
   private static void buildTrackCars(){
      cars = new Car[22];
      drivers = new Car[22];
      standings = new int[22];
      for (int i_26_=0;i_26_<22;i_26_++){
         cars[i_26_] = new Car();
         // The first argument falls by grid slot, from 72744 for slot 0 to 58982 for slot 21.
         cars[i_26_].configure((111-i_26_)*65536/100,65536,65536,65536,786432);
         drivers[i_26_] = new Car();
         if(i_26_ == 0){
            drivers[i_26_].init(0,cars[i_26_],playerName,command);
            standings[i_26_] = gridOrder[2*command+1];
         }else{
            // the player's slot is skipped when picking computer drivers
            int i_27_ = i_26_/2<=command?i_26_-1:i_26_;
            // E.g. with command 3, slots 1 to 7 take indexes 0 to 6 and slot 8 takes 8, so index 7
            // never goes to a computer driver. The player takes gridOrder[7] and team 3 in its
            // place.
            drivers[i_26_].init(1,cars[i_26_],Car.trackName(i_27_),i_27_/2);
            standings[i_26_] = gridOrder[i_27_];
         }
      }
   }
   private static void buildDefaultCars(){
      cars = new Car[] { new Car(), new Car() };
      cars[0].reset();
      cars[1].reset();
      drivers = new Car[] { new Car(), new Car() };
      drivers[0].init(0,cars[0],"",0);
      drivers[1].init(1,cars[1],"",1);
      standings = new int[] { 0, 1 };
   }
   private static void buildTwoCarRace(){
      cars = new Car[] { new Car(), new Car() };
      cars[0].reset();
      cars[1].reset();
      drivers = new Car[] { new Car(), new Car() };
      // The device with soundOn set takes slot 0 for the local player, matching getLocalCar. The
      // opponent uses opponentName and hasLives as its team.
      drivers[soundOn?0:1].init(0,cars[soundOn?0:1],playerName,command);
      drivers[soundOn?1:0].init(0,cars[soundOn?1:0],opponentName,hasLives);
      standings = new int[] { 0, 1 };
   }
   
   private static void drawRace()
   {
      // initRace's first argument is chosen by mode: 0 for qualify and season, 3 for link, 1 for
      // the demo. Qualify and season first regrid through updateLeaders.
      switch(gameMode)
      {
        case 1:
        case 2:
          updateLeaders();
          initRace(0,track,cars,drivers,standings);
          break;
        case 3:
          initRace(3,track,cars,drivers,standings);
          break;
        default:
          initRace(1,track,cars,drivers,standings);
      }
   }
   
   private static void drawSetupCars()
   {
      placeCarsShuffled();
      initRace(2,track,cars,drivers,standings);
   }
   
   private static int getMenuState()
   {
      return current_state;
   }
   
   /**
    * Position by points is one plus the number of drivers with strictly more points, so ties share
    * a place. E.g. two drivers ahead gives 3.
    */
   private static int countLeaders(){
      int i1 = 1;
      int j1 = getLocalCar().driver.points;
      for(int k1 = drivers.length;--k1>=0;){
         if(drivers[k1].points>j1)
            i1++;
      }
      return i1;
   }
   private static Car getLocalCar(){
      if(gameMode==3)
         return cars[soundOn?0:1];
      else
         return cars[0];
   }
   /**
    * In link mode this is the other device's car, which received set-up packets configure.
    */
   private static Car getPlayerCar(){
      if(gameMode==3)
         return cars[soundOn?1:0];
      else

         return cars[1];
   }
   private static void setMenuState(int newState){
      current_state = newState;
   }
   private static void resetMissCount(){
      setMissCount(0);
      resetHits();
   }
   
   private static void parseReceivedPacket(){
      // The hosting side handles packet types 1, 3 and 5, and the other side types 2, 4 and 6. Any
      // other type carries a 4-byte phase at offset 2.
      if(soundOn){
         if(packetType==1){
            hasLives = currentUnit[2];
            answerJoin();
         }else if(packetType==3){
            int i1;
            // The name ends at the first zero byte or at byte 9, so it is at most seven
            // characters. E.g. 'A','B','C',0 stops at 5 and gives "ABC".
            for(i1 = 2;i1<9&&currentUnit[i1]!=0;i1++);
            opponentName = new String(currentUnit,2,i1-2);
            // packetType is cleared so the same packet is not handled twice; types 1 and 2 leave
            // it as it is here.
            packetType = 0;
            openTrackMenu();
         }else if(packetType == 5){
            getPlayerCar().configure(decodeSetting(0,currentUnit[2]),decodeSetting(1,currentUnit[3]),decodeSetting(2,currentUnit[4]),decodeSetting(3,currentUnit[5]),0x00070000);
            packetType = 0;
            current_state = 8;
            openScreen(212,2);
         }else{
            phase = readInt(currentUnit,2);
         }
      }else{
         if(packetType == 2){
            hasLives = currentUnit[2];
            // Type 2 carries the opponent's team in byte 2, the track in byte 3 and the random
            // seed in byte 4.
            track = currentUnit[3];
            random.setSeed(currentUnit[4]);
            answerSetup();
         }else if(packetType == 4){
            int i1;
            for(i1 = 2;i1<9&&currentUnit[i1]!=0;i1++);
            opponentName = new String(currentUnit,2,i1-2);
            packetType = 0;
            selectTrack(track);
         }else if(packetType == 6){
            getPlayerCar().configure(decodeSetting(0,currentUnit[2]),decodeSetting(1,currentUnit[3]),decodeSetting(2,currentUnit[4]),decodeSetting(3,currentUnit[5]),0x00070000);
            packetType = 0;
            current_state = 8;
            openScreen(212,2);
         }else{
            phase = readInt(currentUnit,2);
         }
      }
      
   }
   
   private static int handleNetwork(){
      // A poll result of 0 means the poll succeeded. A packet is parsed and acknowledged only when
      // byte 0 matches channel.
      int i4 = pollLink();
      if(i4==0){
         if(packetType!=0){
            receivedPacket = (currentUnit[0]&0xff)==channel;
            if(receivedPacket){
               parseReceivedPacket();
               acknowledgePacket();
            }
         }
      }else{
         receivedPacket = false;
         // On a failed poll during a race (state 8) the link is ended only if linkFlags is set.
         // Elsewhere it is ended for any code except 7, and only while connected.
         if(current_state==8){
            if(linkFlags!=0){
               endLink(false);
            }
         }else{
            if(i4!=7&&linkState==5){
               endLink(false);
            }
         }
      }
      return 0;
   }
}
