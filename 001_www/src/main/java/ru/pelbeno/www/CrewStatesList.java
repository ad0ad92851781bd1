package ru.pelbeno.www;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen listing the crew states the driver may switch to. crewStatesList holds every known state;
 * the inherited list holds only the rows shown, rebuilt by updateCrewStatesCanSet.
 */
public class CrewStatesList extends CanvasListEx {
  public CrewStatesList(TaxiMasterDriver ownerMidlet) {
    super(ownerMidlet);
    caption = "Уст. состояние";
    emptyListMessage = "НЕТ СОСТОЯНИЙ";
    
    // Must exist before loadCrewStates, which starts by clearing it.
    crewStatesList = new Vector();
    loadCrewStates();
  }
  
  public void clearCrewStates() {
    // Empties only the full state list; the shown rows stay until updateCrewStatesCanSet runs.
    crewStatesList.setSize(0);
  }
  
  protected void paintItem(Graphics g, int index, int x, int y) {
    g.setColor(0x000000);
    g.drawString(((ListItem)list.elementAt(index)).getName(), x, y, Graphics.TOP|Graphics.LEFT);
  }
  
  protected void showMenu() {
    menu = new Vector();
    // "Установить" is offered only when a row exists, because code 10 reads
    // list.elementAt(curItem).
    if (list.size() > 0) {
      menu.addElement(new Menu("Установить", 10));
    }
    menu.addElement(new Menu("Отмена", 3));
    menu.addElement(new Menu("Выход", 4));
    
    showingWhat = 1;
    curMenuItem = 0;
    repaint();
  }
  
  protected void selectMenu(int menuItemCode) {
    switch (menuItemCode) {        
      case 10:
        // The state is set only if its ID is still among the known states. Either way the screen
        // returns to the parking list.
        if (findCrewStateByID(((ListItem)list.elementAt(curItem)).ID) >= 0) {
          midlet.setCrewState(((ListItem)list.elementAt(curItem)).ID);
        }
        
        hideMenu();                
        midlet.showParkingList();
        break;
      case 3:
        hideMenu();        
        break;
      case 4:
        hideMenu();        
        midlet.showParkingList();        
        break;
    };
  }
  
  /**
   * Appends with no sorting and no duplicate check, unlike loadCrewStates, which keeps IDs
   * ascending.
   */
  public void addToList(int crewStateID, byte systemState, String name, boolean driverCanSet) {
    CrewState crewState = new CrewState();
    crewState.crewStateID = crewStateID;
    crewState.systemState = systemState;
    crewState.name = name;
    crewState.driverCanSet = driverCanSet;
    
    crewStatesList.addElement(crewState);    
  }
  
  public void setVersion(int newVersion) {
    version = newVersion;
  }
  
  public int getVersion() {
    return version;
  }
  
  private int findCrewStateByID(int crewStateID) {
    for (int i = 0; i < crewStatesList.size(); i++) {
      if (((CrewState)crewStatesList.elementAt(i)).crewStateID == crewStateID) {
        return i;
      }
    }
    
    return -1;
  }
  
  public void updateCrewStatesCanSet() {
    // Shows only states the driver may set, leaving out the one currently set.
    clearList();
  
    for (int i = 0; i < crewStatesList.size(); i++) {
      if ((midlet.getCurCrewState() != ((CrewState)crewStatesList.elementAt(i)).crewStateID) && ((CrewState)crewStatesList.elementAt(i)).driverCanSet) {
        ListItem li = new ListItem();
        li.ID = ((CrewState)crewStatesList.elementAt(i)).crewStateID;
        li.name = ((CrewState)crewStatesList.elementAt(i)).name;
        list.addElement(li);
      }    
    }
  }
  
  public String getCrewStateNameByID(int crewStateID) {
    int i = findCrewStateByID(crewStateID);
    if (i >= 0) {
      return ((CrewState)crewStatesList.elementAt(i)).name;
    }
    
    // An unknown ID yields an empty name; getCrewSystemStateByID yields -1 instead.
    return "";
  }
  
  public int getCrewSystemStateByID(int crewStateID) {
    int i = findCrewStateByID(crewStateID);
    if (i >= 0) {
      return ((CrewState)crewStatesList.elementAt(i)).systemState;
    }
    
    return -1;
  }
  
  private class CrewState {
    int crewStateID;
    byte systemState;
    String name;
    boolean driverCanSet;
  }
  
  public static final byte CREW_SYSTEMSTATE_WAITING = 0;
  public static final byte CREW_SYSTEMSTATE_NOT_AVAIL = 1;
  public static final byte CREW_SYSTEMSTATE_ON_ORDER = 2;
  public static final byte CREW_SYSTEMSTATE_ON_BREAK = 3;
  
  public void loadCrewStates() {
    try {
      clearCrewStates();
      RecordStore rs = RecordStore.openRecordStore("TMDriverCrewStates", true);
      
      try {
        RecordEnumeration re = rs.enumerateRecords(null, null, true);
        
        // Each record is "id:systemState:canSet:name" in Win1251, for example "5:2:1:На заказе".
        // The record with id 0 carries the version in its second field.
        while (re.hasNextElement()) {
          String s = new String(re.nextRecord());
          s = Network.win1251ToUTF(s);
          if (s.length() > 0) {
            String strCrewSateId = "";
            String strSystemState = "";
            String strDriverCanSet = "";
            String name = "";
            byte step = 0;
            
            for (int i = 0; i < s.length(); i++) {
              // Only the first three colons split fields, so a name may itself contain ':'. The
              // extra i++ skips the colon.
              if ((s.charAt(i) == ':') && (step < 3)) {
                step++;
                i++;
              }
              
              switch (step) {
                case 0:
                  strCrewSateId += s.charAt(i);
                  break;
                case 1:
                  strSystemState += s.charAt(i);
                  break;
                case 2:
                  strDriverCanSet += s.charAt(i);
                  break;
                default:
                  name += s.charAt(i);
                  break;
              }
            }
            // "<null>" is how saveCrewStates stores an empty name.
            if (name.equals("<null>")) {
              name = "";
            }
            
            // A non-numeric field throws here. The generic catch ends the load and keeps the
            // states read so far.
            int crewStateID = Integer.parseInt(strCrewSateId);
            int systemState = Integer.parseInt(strSystemState);
            boolean canSet = strDriverCanSet.equals("1");
            
            if (crewStateID == 0) {
              version = systemState;
            }
            else {
              CrewState tmp = new CrewState();
              tmp.crewStateID = crewStateID;
              tmp.systemState = (byte)systemState;
              tmp.name = name;
              tmp.driverCanSet = canSet;
              
              boolean added = false;
              for (int i = 0; i < crewStatesList.size(); i++) {
                // Insertion keeps IDs ascending. A duplicate ID goes after the existing one
                // because the test is strict.
                if (tmp.crewStateID < ((CrewState)crewStatesList.elementAt(i)).crewStateID) {
                  crewStatesList.insertElementAt(tmp, i);
                  added = true;
                  break;
                }
              }
              if (!added) {
                crewStatesList.addElement(tmp);
              }
              
            }  
          }
        }
      }
      
      finally {
        // Closing and repainting also happen when parsing fails partway.
        rs.closeRecordStore();
        repaint();
      }
    }
    
    catch (RecordStoreFullException rsfe) {
    }
    catch (RecordStoreNotFoundException rsnfe) {
    } 
    catch (RecordStoreException rse) {
    }
    catch (Exception e) {
    }
  }
  
  public void saveCrewStates() {
    try {
      // The store is deleted first so records are not appended to old ones and the system record
      // stays single.
      RecordStore.deleteRecordStore("TMDriverCrewStates");
      RecordStore rs = RecordStore.openRecordStore("TMDriverCrewStates", true);
        
      try {
        //system record
        {
          String s = "0" + ":" + Integer.toString(version) + ":" + "0" + ":<null>";
          // Only ASCII digits and "<null>", so s.length() equals the byte count.
          rs.addRecord(s.getBytes(), 0, s.length());
        }
        
        for (int i = 0; i < crewStatesList.size(); i++) {
          String name = ((CrewState)crewStatesList.elementAt(i)).name;
          if (name.length() == 0) {
            name = "<null>";
          }
          
          char driverCanSet;
          if (((CrewState)crewStatesList.elementAt(i)).driverCanSet) {
            driverCanSet = '1';
          }
          else {
            driverCanSet = '0';
          }
          
          String s = Integer.toString(((CrewState)crewStatesList.elementAt(i)).crewStateID) + ":" + Integer.toString(((CrewState)crewStatesList.elementAt(i)).systemState) + ":" + driverCanSet + ":" + name;
          // Sized one byte per character for the Win1251 encoding.
          byte[] b = new byte[s.length()];
          Network.UTFToWin1251(b, 0, s);
          rs.addRecord(b, 0, b.length);   
        }
      }
        
      finally {
        rs.closeRecordStore();
      }
    }
    catch (RecordStoreFullException rsfe) {
    }
    catch (RecordStoreNotFoundException rsnfe) {
    } 
    catch (RecordStoreException rse) {
    }
  }
  
  int version;
  private Vector crewStatesList;
}
