/*
 * Keeps the tariff lists of all taxi markets in memory as a Vector of TaxiMarketTariffs. Each one
 * holds MarketTariff objects, and each of those holds MarketTariffParam objects. save writes the
 * whole tree as one hand-built XML string into a single record of an RMS record store, and load
 * reads that record back, empties the in-memory list and rebuilds it with a kXML pull parser.
 * getMarketTariffInfoForOrder finds one market and tariff in the list, fills each parameter's
 * value from its default and then from an XML string of values, and formats the result as display
 * text. All methods share the single fullMarketTariffsList field, which setFullMarketTariffsList
 * can replace.
 */
package ru.pelbeno.www;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The inner classes are not static, so their instances can only be created through an enclosing
 * MarketTariffsStorage, as load does.
 */
public class MarketTariffsStorage {
  // Описание параметра тарифа
  public class MarketTariffParam {
    // Признак типа параметра биржевого тарифа
    // (не описано)
    public static final byte UNKNOWN_PARAM_TYPE = 0;
    
    // Признак типа параметра биржевого тарифа
    // (сумма, рубли)
    public static final byte CURRENCY_PARAM_TYPE = 1;
    
    // Признак типа параметра биржевого тарифа
    // (логический)
    public static final byte BOOLEAN_PARAM_TYPE = 2;
    
    // Признак типа параметра биржевого тарифа
    // (целое число)
    public static final byte INTEGER_PARAM_TYPE = 3;
    
    // Признак типа параметра биржевого тарифа
    // (дробное число)
    public static final byte FLOAT_PARAM_TYPE = 4;
    
    // Признак типа параметра биржевого тарифа
    // (строка)
    public static final byte STRING_PARAM_TYPE = 5;
    
    // Код параметра тарифа.
    String code;
    
    // Описание параметра тарифа.
    String descr;
    
    // Тип параметра тарифа.
    byte type;
    
    // Значение параметра по умолчанию.
    String defaultValue;
    
    // Значение параметра тарифа.
    String value;
  }
  
  // Тариф на бирже
  public class MarketTariff {
    // Идентификатор тарифа.
    int id;
    
    // Наименование тарифа.
    String name;
    
    // Список параметров тарифа.
    Vector tariffParams;
    
    /**
     * The parameter list starts empty rather than null, so save can call size on it and load can
     * append to it for a tariff that has no parameters.
     */
    MarketTariff() {
      tariffParams = new Vector();
    }
  }
  
  // Тарифы, доступные для заказов с данной биржи
  public class TaxiMarketTariffs {
    // Идентификатор биржи.
    int taxiMarketId;
    
    // Версия тарифов биржи.
    int marketTariffsVersion;
    
    // Список тарифов биржи.
    Vector marketTariffs;
    
    /**
     * The tariff list starts empty, so a market read without a MarketTariffs element still saves
     * and displays without special handling.
     */
    TaxiMarketTariffs() {
      marketTariffs = new Vector();
    }
  }
  
  // Возвращает список тарифов, доступных для заказов со всех бирж.
  // Каждый объект в списке имеет тип <code>TaxiMarketTariffs</code>.
  // @see TaxiMarketTariffs
  public Vector getFullMarketTariffsList() {
    // The field itself is returned, so changes made through it are seen by save and
    // getMarketTariffInfoForOrder, and a later load empties and refills this same vector.
    return fullMarketTariffsList;
  }
  
  // Устанавливает нвый список тарифов, доступных для заказов со всех бирж.
  // Старый список удаляется.
  public void setFullMarketTariffsList(Vector newFullMarketTariffsList) {
    // The old vector is emptied before it is replaced, so any reference obtained earlier from
    // getFullMarketTariffsList sees it empty. The vector already held is kept as it is.
    if (newFullMarketTariffsList != fullMarketTariffsList)
      fullMarketTariffsList.removeAllElements();
    fullMarketTariffsList = newFullMarketTariffsList;
  }
  
  //Сохраняет список тарифов, доступных для заказов
  //со всех бирж в постоянное хранилище в формате XML.
  public void save() {
    // Each level of the tree becomes one element, nested as TaxiMarkets, TaxiMarket,
    // MarketTariffs, MarketTariff, Params and Param. For a market with id 3, version 7 and no
    // tariffs, the text holds one TaxiMarket element with TaxiMarketId 3, MarketTariffsVersion 7
    // and an empty MarketTariffs element.
    StringBuffer xml = new StringBuffer("<TaxiMarkets>");
    
    for (int i = 0; i < fullMarketTariffsList.size(); i++) {
      TaxiMarketTariffs tmt = (TaxiMarketTariffs)fullMarketTariffsList.elementAt(i);
      
      xml.append("<").append("TaxiMarket").append(">");
      xml.append("<").append("TaxiMarketId").append(">").append(tmt.taxiMarketId).append("</").append("TaxiMarketId").append(">");
      xml.append("<").append("MarketTariffsVersion").append(">").append(tmt.marketTariffsVersion).append("</").append("MarketTariffsVersion").append(">");
      xml.append("<").append("MarketTariffs").append(">");
      
      for (int j = 0; j < tmt.marketTariffs.size(); j++) {
        MarketTariff mt = (MarketTariff)tmt.marketTariffs.elementAt(j);
        
        xml.append("<").append("MarketTariff").append(">");
        xml.append("<").append("TariffId").append(">").append(mt.id).append("</").append("TariffId").append(">");
        // Only the free-text fields go through Utils.textToXML, while the numeric ids and versions
        // are appended as plain numbers.
        xml.append("<").append("Name").append(">").append(Utils.textToXML(mt.name)).append("</").append("Name").append(">");
        xml.append("<").append("Params").append(">");
        
        for (int k = 0; k < mt.tariffParams.size(); k++) {
          MarketTariffParam mtp = (MarketTariffParam)mt.tariffParams.elementAt(k);
          
          xml.append("<").append("Param").append(">");
          xml.append("<").append("Code").append(">").append(Utils.textToXML(mtp.code)).append("</").append("Code").append(">");
          xml.append("<").append("Descr").append(">").append(Utils.textToXML(mtp.descr)).append("</").append("Descr").append(">");
          xml.append("<").append("Type").append(">");
          
          // The byte type code is stored as a word that load maps back. Any value outside 1 to 5,
          // including UNKNOWN_PARAM_TYPE, is written as Unknown and read back as
          // UNKNOWN_PARAM_TYPE.
          switch (mtp.type) {
            case MarketTariffParam.CURRENCY_PARAM_TYPE:
              xml.append("Currency");
              break;
            case MarketTariffParam.BOOLEAN_PARAM_TYPE:
              xml.append("Boolean");
              break;
            case MarketTariffParam.INTEGER_PARAM_TYPE:
              xml.append("Integer");
              break;
            case MarketTariffParam.FLOAT_PARAM_TYPE:
              xml.append("Float");
              break;
            case MarketTariffParam.STRING_PARAM_TYPE:
              xml.append("String");
              break;
            default:
              xml.append("Unknown");
              break;  
          }
          
          xml.append("</").append("Type").append(">");
          // The value field is not written, so a loaded parameter has a null value until
          // getMarketTariffInfoForOrder copies the default into it.
          xml.append("<").append("DefaultValue").append(">").append(Utils.textToXML(mtp.defaultValue)).append("</").append("DefaultValue").append(">");
          xml.append("</").append("Param").append(">");
        }        
        xml.append("</").append("Params").append(">");
        xml.append("</").append("MarketTariff").append(">");
      }      
      xml.append("</").append("MarketTariffs").append(">");
      xml.append("</").append("TaxiMarket").append(">");
    }
    xml.append("</").append("TaxiMarkets").append(">");
    
    try {
      // Deleting the store before recreating it means a successful save leaves only the new record
      // in it, which is the record load reads.
      RecordStore.deleteRecordStore("TMDriverMarketTariffs");
      RecordStore rs = RecordStore.openRecordStore("TMDriverMarketTariffs", true);
      
      try {
        // The buffer has one byte per character of the XML text. Network.UTFToWin1251 fills it,
        // and then it is stored as one record.
        byte[] b = new byte[xml.length()];
        Network.UTFToWin1251(b, 0, xml.toString());
        rs.addRecord(b, 0, b.length);
      }
      
      finally {
        // Closing the store in finally releases it even when addRecord throws. Every store
        // exception is then swallowed, so save gives its caller no sign of failure.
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
  
  // Загружает список тарифов, доступных для заказов со всех бирж.
  // Добавления данных из постоянного хранилища к списку в оперативной памяти
  // не происходит.
  // @see #getFullMarketTariffsList
  public void load() {
    // The text stays empty when the store has no record or reading fails, because every exception
    // in the block below is swallowed.
    String xml = "";
    
    try {
      // Opening with create set to true makes a missing store come back empty instead of throwing.
      RecordStore rs = RecordStore.openRecordStore("TMDriverMarketTariffs", true);
      
      try {
        // Only the first record from the enumeration is read.
        RecordEnumeration re = rs.enumerateRecords(null, null, true);
        
        if (re.hasNextElement()) {
          // The bytes become a String in the platform default encoding, and that String is then
          // handed to Network.win1251ToUTF.
          xml = new String(re.nextRecord());
          xml = Network.win1251ToUTF(xml);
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
    catch (Exception e) {
    }    
    
    KXmlParser parser = null;
    InputStreamReader reader = null;
    try {
      // The string is encoded as UTF-8 and read back through a UTF-8 reader, so the parser sees
      // the same characters the string holds.
      byte xmlByteArray[] = xml.getBytes("UTF-8");
      ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlByteArray);
      reader = new InputStreamReader(xmlStream, "UTF-8");
      parser = new KXmlParser();
    }
    catch (UnsupportedEncodingException uee) {
    }
    
    // The list is cleared only after reading. When the store was empty, the list ends up empty
    // because the parse adds nothing.
    fullMarketTariffsList.removeAllElements();
    
    try {
      parser.setInput(reader);
      int eventType;
      // Each nesting level calls parser.next until it reaches its own end tag or the end of the
      // document, so a truncated record ends every loop. After nextText the parser sits on the
      // element's end tag while eventType still reads START_TAG, and the later getName checks in
      // the same pass see that same name, so no other branch fires.
      do {
        eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("TaxiMarket")) {
          // A market is appended only after its end tag is reached, and any missing child element
          // leaves the matching int field at 0.
          TaxiMarketTariffs tmt = new TaxiMarketTariffs();
          do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("TaxiMarketId")) {
              // Integer.parseInt throws NumberFormatException on non-numeric text. That exception
              // is not among those caught below, so it leaves load with the markets already parsed
              // in the list.
              tmt.taxiMarketId = Integer.parseInt(parser.nextText());
            }
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("MarketTariffsVersion")) {
              tmt.marketTariffsVersion = Integer.parseInt(parser.nextText());
            }
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("MarketTariffs")) {
              // A second MarketTariffs element inside one market replaces the tariffs read from
              // the first one.
              tmt.marketTariffs.removeAllElements();
              do {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("MarketTariff")) {
                  MarketTariff mt = new MarketTariff();
                  do {
                    eventType = parser.next();
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("TariffId")) {
                      mt.id = Integer.parseInt(parser.nextText());
                    }
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Name")) {
                      mt.name = parser.nextText();
                    }
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Params")) {
                      // A second Params element inside one tariff likewise replaces the parameters
                      // read so far.
                      mt.tariffParams.removeAllElements();
                      do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Param")) {
                          MarketTariffParam mtp = new MarketTariffParam();
                          do {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Code")) {
                              mtp.code = parser.nextText();
                            }
                            
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Descr")) {
                              mtp.descr = parser.nextText();
                            }
                            
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Type")) {
                              String type = parser.nextText();
                              
                              // Type names are compared case-sensitively, so currency or any other
                              // text gives UNKNOWN_PARAM_TYPE.
                              if (type.equals("Currency")) mtp.type = MarketTariffParam.CURRENCY_PARAM_TYPE;
                              else if (type.equals("Boolean")) mtp.type = MarketTariffParam.BOOLEAN_PARAM_TYPE;
                              else if (type.equals("Integer")) mtp.type = MarketTariffParam.INTEGER_PARAM_TYPE;
                              else if (type.equals("Float")) mtp.type = MarketTariffParam.FLOAT_PARAM_TYPE;
                              else if (type.equals("String")) mtp.type = MarketTariffParam.STRING_PARAM_TYPE;
                              else mtp.type = MarketTariffParam.UNKNOWN_PARAM_TYPE;
                            }
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("DefaultValue")) {
                              mtp.defaultValue =  parser.nextText();
                            }
                          } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG && parser.getName().equals("Param")))));
                          // A parameter is added even if some of its child elements were missing,
                          // and those String fields stay null.
                          mt.tariffParams.addElement(mtp);
                        }
                      } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("Params")))));
                    }
                  } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("MarketTariff")))));
                  tmt.marketTariffs.addElement(mt);
                }
              } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("MarketTariffs")))));
            }
          } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("TaxiMarket")))));
          fullMarketTariffsList.addElement(tmt);  
        }
      } while (eventType != XmlPullParser.END_DOCUMENT);
    }
    catch (XmlPullParserException xppe) {
    }
    catch (IOException ioe) {
    }
  }
  
  // Возвращает информационную строку для отображения информации по тарифу на экране заказа.
  // @param taxiMarketId
  //              идентификатор биржи.
  // @param marketFixedSum
  //              фиксированная сумма заказа (если больше нуля, то идет
  //              отображение этой суммы), или 0 (если идет отображение по тарифу).
  // @param marketTariffId
  //              идентификатор тарифа.
  // @param paramsValues
  //              строка в формате XML - значения параметров тарифа.
  public String getMarketTariffInfoForOrder(int taxiMarketId, float marketFixedSum, int marketTariffId, String paramsValues) {
    // A positive fixed sum skips the lookup entirely. For 150 the text is the fixed-sum label
    // followed by 150.0 р, because Float.toString prints a fraction digit. A zero or negative sum
    // goes on to the tariff lookup.
    if (marketFixedSum > 0) {
      return "Фиксированная сумма: " + Float.toString(marketFixedSum) + " р";
    }
    
    TaxiMarketTariffs tmt = null;
    
    // The first market with a matching id is used, and later entries with the same id are never
    // reached. The tariff search below works the same way.
    for (int i = 0; i < fullMarketTariffsList.size(); i++) {
      if (((TaxiMarketTariffs)fullMarketTariffsList.elementAt(i)).taxiMarketId == taxiMarketId) {
        tmt = (TaxiMarketTariffs)fullMarketTariffsList.elementAt(i);
        break;
      }
    }
    
    if (tmt == null) {
      return "Биржа не найдена";
    }
    
    MarketTariff mt = null;
    
    for (int i = 0; i < tmt.marketTariffs.size(); i++) {
      if (((MarketTariff)tmt.marketTariffs.elementAt(i)).id == marketTariffId) {
        mt = (MarketTariff)tmt.marketTariffs.elementAt(i);
        break;
      }
    }
    
    if (mt == null) {
      return "Биржевой тариф не найден";
    }
    
    MarketTariffParam mtp = null;
    
    // Every value is reset to its default first, so values from an earlier call on the same tariff
    // do not carry over. These objects are the ones held in the shared list, so the assignment
    // changes stored state.
    for (int i = 0; i < mt.tariffParams.size(); i++) {
      mtp = (MarketTariffParam)mt.tariffParams.elementAt(i);
      mtp.value = mtp.defaultValue;
    }
    
    // paramsValues is turned into bytes with the platform default encoding rather than the UTF-8
    // path used in load. A null paramsValues throws NullPointerException here.
    byte[] xmlByteArray = paramsValues.getBytes();
    ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlByteArray);
    InputStreamReader reader = new InputStreamReader(xmlStream);
    KXmlParser parser = new KXmlParser();
    // A parse error stops reading but keeps the values already applied, and the text is still
    // built below.
    try {
      parser.setInput(reader);
      
      int eventType;
      do {
        eventType = parser.next();
        // The Param tag name must match exactly, while Code and Value child tags match in any
        // letter case. Code and value start empty, so a Param without a Value sets the matching
        // parameter to an empty string.
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Param")) {
          String code = "";
          String value = "";
          do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().toLowerCase().equals("code")) {
              code = parser.nextText();
            } 
            else if (eventType == XmlPullParser.START_TAG && parser.getName().toLowerCase().equals("value")) {
              value = parser.nextText();
            }
          } while (! ((eventType == XmlPullParser.END_DOCUMENT) || ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("Param")))));
          
          // Codes are compared ignoring case, and only the first parameter with that code is
          // updated, while an unknown code is ignored. For example, a Param with Code KM and Value
          // 12 sets the parameter coded km to 12.
          for (int i = 0; i < mt.tariffParams.size(); i++) {
            mtp = (MarketTariffParam)mt.tariffParams.elementAt(i);
            if (mtp.code.toLowerCase().equals(code.toLowerCase())) {
              mtp.value = value;
              break;
            }            
          }          
        }
      } while (eventType != XmlPullParser.END_DOCUMENT);
    }
    catch (XmlPullParserException xppe) {
    }
    catch (IOException ioe) {
    }
    
    // Each parameter becomes its description, a colon and its value, separated by blank lines with
    // none after the last. A currency parameter with value 200 ends with 200 р.
    StringBuffer sb = new StringBuffer("Тариф: " + mt.name + "\n\n");
    
    for (int i = 0; i < mt.tariffParams.size(); i++) {
      mtp = (MarketTariffParam)mt.tariffParams.elementAt(i);
      
      sb.append(mtp.descr).append(": ");
      
      switch (mtp.type) {
        case MarketTariffParam.CURRENCY_PARAM_TYPE:
          sb.append(mtp.value).append(" р");
          break;
        case MarketTariffParam.BOOLEAN_PARAM_TYPE:
          // Any value other than true in any letter case, such as 1 or yes, prints Нет.
          if (mtp.value.toLowerCase().equals("true")) {
            sb.append("Да");
          }
          else {
            sb.append("Нет");
          }
          break;
        default:
          sb.append(mtp.value);
          break;  
      }
      
      if (i < mt.tariffParams.size() - 1) sb.append("\n\n");
    }
    
    return sb.toString();
  }
  
  private Vector fullMarketTariffsList = new Vector();
}
