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
 * Screen for choosing a crew state. crewStatesList holds every known state and is persisted in the
 * RMS_CREW_STATES_NAME store. The inherited list shows only the states the driver may switch to
 * from the current one.
 */
public class CrewStatesList extends CanvasListEx
{
  private class CrewState
  {
    int crewStateID;
    byte systemState;
    String name;
    boolean driverCanSet;
  }
  /**
   * After loadCrewStates this is ordered by ascending crewStateID. addToList only appends, so
   * states added that way keep arrival order until they are saved and reloaded.
   */
  private Vector crewStatesList;
  
  // Базовые системные состояния экипажа
  
  // Ждет заказа
  private static final byte SYSTEMSTATE_WAITING = 0;
  // Недоступен
  private static final byte SYSTEMSTATE_NOT_AVAIL = 1;
  // На заказе
  private static final byte SYSTEMSTATE_ON_ORDER = 2;
  // Перерыв
  private static final byte SYSTEMSTATE_ON_BREAK = 3;
  
  /**
   * Version of the state list, stored as the record with ID 0. clearCrewStates does not reset it,
   * so loading a store without that record keeps the previous value.
   */
  int version;
  
  public CrewStatesList( TaxiMasterDriver ownerMidlet )
  {
    super( ownerMidlet );
    
    super.caption = "Уст. состояние";
    super.emptyListMessage = "НЕТ СОСТОЯНИЙ";
    
    // Must exist before loadCrewStates, which fills it.
    crewStatesList = new Vector();
    
    // Загрузим состояния сразу при создании формы
    loadCrewStates();
  }
  
  public void clearCrewStates()
  {
    crewStatesList.setSize( 0 );
  }
  
  protected void paintItem( Graphics g, int itemIndex, int itemX, int itemY )
  {
    g.setColor( 0 );
     
    g.drawString( ((ListItem)super.list.elementAt( itemIndex )).getName(), itemX, itemY, Graphics.TOP | Graphics.LEFT );
  }

  protected void showMenu()
  {
    super.menu = new Vector();
    
    // "Set" is offered only when items are shown, because case 10 reads the item at curItem.
    if( super.list.size() > 0 )
      super.menu.addElement( new Menu( "Установить", 10 ));
    
    super.menu.addElement( new Menu( "Отмена", 3 ));
    super.menu.addElement( new Menu( "Выход", 4 ));

    super.showingWhat = 1;
    super.curMenuItem = 0;
    this.repaint();
  }

  protected void selectMenu( int Code )
  {
    switch( Code ) {
      case 10:
      {
        // Checks the ID against the full list before setting it. Either way the menu closes and
        // the parking list is shown.
        if( findCrewStateByID( ((ListItem)super.list.elementAt( super.curItem )).ID ) >= 0 )
          super.midlet.setCrewState( ((ListItem)super.list.elementAt( super.curItem )).ID );
        
        super.hideMenu();
        super.midlet.showParkingList();
      }; break;
      
      case 3: { hideMenu(); }; break;
      case 4: { hideMenu(); super.midlet.showParkingList(); }; break;
    };
  }
  
  /**
   * Appends without sorting or checking for a duplicate ID. Do not use ID 0: after a save and
   * reload, that record would be read as the list version.
   */
  public void addToList( int crewStateID, byte systemState, String name, boolean driverCanSet )
  {
    CrewState cs = new CrewState();
    
    cs.crewStateID = crewStateID;
    cs.systemState = systemState;
    cs.name = name;
    cs.driverCanSet = driverCanSet;
    
    crewStatesList.addElement( cs );
  }
  
  public void setVersion( int newVersion )
  {
    version = newVersion;
  }
  
  public int getVersion()
  {
    return version;
  }
  
  // Находит индекс состояния экипажа по коду, -1 если не найдено. Результат следует сразу проверять!
  private int findCrewStateByID( int crewStateID )
  {
    for( int i = 0; i < crewStatesList.size(); i++ )      
      if( ((CrewState)crewStatesList.elementAt( i )).crewStateID == crewStateID )
        return i;
      
    return -1;
  }
  
  public void updateCrewStatesCanSet()
  {
    // The list is cleared first, so if the current state is unknown nothing stays shown and the
    // menu offers only Cancel and Exit.
    super.clearList();
    
    // Текущее состояние экипажа
    int curCrewState = findCrewStateByID( super.midlet.getCurCrewState() );
    
    // Текущего состояния экипажа нет в списке состояний
    if( curCrewState < 0 )
      return;
    
    // Из состояния "Ждет" можно перейти только в "Перерыв" и наоборот,
    // и только в те состояния, которые водитель может выставлять сам
    for( int i = 0; i < crewStatesList.size(); i++ )
      if(  (((CrewState)crewStatesList.elementAt( curCrewState )).systemState == SYSTEMSTATE_WAITING
        &&  ((CrewState)crewStatesList.elementAt( i )).systemState == SYSTEMSTATE_ON_BREAK
        ||  ((CrewState)crewStatesList.elementAt( curCrewState )).systemState == SYSTEMSTATE_ON_BREAK
        &&  ((CrewState)crewStatesList.elementAt( i )).systemState == SYSTEMSTATE_WAITING )
        &&  ((CrewState)crewStatesList.elementAt( i )).driverCanSet == true )
      {
        // The parentheses group both transition pairs so the driverCanSet test applies to each.
        // Without them, && would bind it only to the second pair.
        ListItem li = new ListItem();
      
        li.ID = ((CrewState)crewStatesList.elementAt( i )).crewStateID;
                                     
        li.name = ((CrewState)crewStatesList.elementAt( i )).name;
      
        super.list.addElement( li );
      };
  }
  
  /**
   * Returns an empty string, not null, for an unknown ID.
   */
  public String getCrewStateNameByID( int crewStateID )
  {
    int i = findCrewStateByID( crewStateID );
    
    if( i >= 0 )
      return ((CrewState)crewStatesList.elementAt( i )).name;
    else
      return "";
  }
  
  // Загрузить состояния
  public void loadCrewStates() 
  {
    // Any exception ends the load early, including NumberFormatException from a malformed field.
    // Records read before it are kept, later ones are dropped, and the store is still closed.
    try
    {
      // Прочитаем rms
      clearCrewStates();
            
      // Откроем файл
      RecordStore record = RecordStore.openRecordStore( Consts.RMS_CREW_STATES_NAME, true );

      try
      {
        // No comparator is given, so record order is unspecified. That is why each state is
        // inserted by ID below.
        RecordEnumeration rEnum = record.enumerateRecords(null, null, true);
        
        while( rEnum.hasNextElement() )
        {      
          // Stored bytes go through win1251ToUTF, the counterpart of the UTFToWin1251 call in
          // saveCrewStates. The two must change together.
          String s = new String( rEnum.nextRecord() );      
          s = Network.win1251ToUTF( s );

          // Пустые записи пропускаем
          if( s.length() > 0 )
          {        
            // Код состояния
            String strCrewSateId = "";
            // Базовое системное состояние
            String strSystemState = "";
            // Разрешено ли водителю выставлять себе такое состояние (да или нет)
            String strDriverCanSet = "";
            // Имя состояния
            String name = "";
            
            // Номер текущего поля (поля разделены ":")
            byte step = 0;
            
            // Последовательное отделение частей и потому наполнение переменных
            for( int i = 0; i < s.length(); i++ ) 
            {
              // Двоеточие - разделитель: переходим к следующему полю и пропускаем его
              if( s.charAt( i ) == ':' && step < 3 ) { step++; i++; };

              // Only the first three colons split fields, and later ones land in the name.
              // Example: "7:3:1:Break: lunch" gives ID 7, system state 3, driver can set it, and
              // the name "Break: lunch".
              switch( step )
              {
                case 0: strCrewSateId += s.charAt( i ); break;
                case 1: strSystemState += s.charAt( i ); break;
                case 2: strDriverCanSet += s.charAt( i ); break;
                default:
                {
                  name += s.charAt( i );
                }; break;
              };
            };
            
            // <null> пишется вместо пустого имени
            if( name.equals( "<null>" ))
              name = "";
            
            // Код состояния
            int i_strCrewSateId = Integer.parseInt( strCrewSateId );
            // Базовое системное состояние
            int i_strSystemState = Integer.parseInt( strSystemState );
            // Разрешено ли водителю выставлять себе такое состояние (да или нет)
            boolean b_strDriverCanSet = strDriverCanSet.equals( "1" ) ? true: false;
            
            // Нулевой код = версия списка состояний
            if( i_strCrewSateId == 0 )
            {
              // ID 0 marks the version record written by saveCrewStates. Its system-state field
              // holds the version number.
              version = i_strSystemState;
            }
            else
            {              
              CrewState crewState = new CrewState();
              
              crewState.crewStateID = i_strCrewSateId;
              // The cast keeps only the low byte, so a value outside -128..127 wraps.
              crewState.systemState = (byte)i_strSystemState;
              crewState.name = name;
              crewState.driverCanSet = b_strDriverCanSet;

              boolean isAdded = false;
              
              // Вставляем с сохранением порядка по возрастанию кода состояния
              for( int i = 0; i < crewStatesList.size(); i++ )
              {
                // The comparison is strict, so a duplicate ID is kept and placed after the
                // existing one. Example: records 5, 2, 7 build [2, 5, 7].
                if( crewState.crewStateID < ((CrewState)crewStatesList.elementAt( i )).crewStateID )
                {
                  crewStatesList.insertElementAt( crewState, i );
                  
                  isAdded = true;
                  break;
                };
              };
              
              if( isAdded == false )
                crewStatesList.addElement( crewState );
            };
          };
        };
      }
      // Закрываем файл
      finally { record.closeRecordStore(); repaint(); };
    }
    // Нет места в хранилище
    catch( RecordStoreFullException e ) {}   
    // Хранилище не найдено
    catch( RecordStoreNotFoundException e ) {}   
    // Общие ошибки
    catch( RecordStoreException e ) {}
    catch( Exception e ){};
  };
  
  // Сохранить список состояний
  public void saveCrewStates()
  {
    // Rewrites the whole store from crewStatesList: first the version record, then one record per
    // state in list order.
    try 
    {
      // Прежде всего - удаляем старое хранилище
      RecordStore.deleteRecordStore( Consts.RMS_CREW_STATES_NAME );

      // Открываем файл заново
      RecordStore record = RecordStore.openRecordStore( Consts.RMS_CREW_STATES_NAME, true );

      try 
      {
        // Первая запись хранит версию списка под нулевым кодом
        String s = "0:" + Integer.toString( version ) + ":0:<null>";
        // The string is pure ASCII, so s.length() equals the byte count.
        record.addRecord( s.getBytes(), 0, s.length() );

        for( int i = 0; i < crewStatesList.size(); i++ )
        {
          // Формат записи: код состояния:системное состояние:может ли водитель выставить (1/0):имя
          String str = ((CrewState)crewStatesList.elementAt( i )).name;
          
          // An empty name is written as "<null>" and turned back into "" on load. A name that
          // really is "<null>" therefore reloads as empty.
          if( str.length() == 0 )
            str = "<null>";

          char bString = ((CrewState)crewStatesList.elementAt( i )).driverCanSet ? '1' : '0';
          
          str = Integer.toString( ((CrewState)crewStatesList.elementAt( i )).crewStateID ) + ":" +
              Integer.toString( ((CrewState)crewStatesList.elementAt( i )).systemState ) + ":" + bString + ":" +
              str;

          // Windows-1251 uses one byte per character, so the buffer is sized by character count.
          byte b[] = new byte[str.length()];
          Network.UTFToWin1251( b, 0, str );

          record.addRecord( b, 0, b.length );
        };
      }
      // Закрывает файл
      finally { record.closeRecordStore(); };
    }
    // Нет места в хранилище
    catch( RecordStoreFullException e ) {}
    // Хранилище не найдено
    catch( RecordStoreNotFoundException e ) {}
    // Общие ошибки
    catch( RecordStoreException e ) {}
  }
}
