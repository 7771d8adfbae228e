/*
 * Fetches a license JSON document from a remote service, keeps it AES-encrypted in the sysproperty
 * table, and decides whether a performer, identified by INN, may work for a reporting date and
 * license type. getLicense reads db_guid, posts it through sendToLk, stores the reply in LicJs and
 * persists it with save; load reads it back through decrypt. Both directions derive the same key
 * from pas and salt, so stored data can only be read with that same pair. LicJs is static state
 * shared by every call, and checkLicense imposes no restriction until load or getLicense has
 * filled it. Per-INN account counts are cached in Isp_cache for about a week.
 */
package App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import tool.Date;
import tool.TimeMeter;

/**
 * Управление онлайн-лицензией:
 *   1) Лицензия запрашивается в ЛК и сохраняется в БД (sysproperty.licjs) в зашифрованном виде.
 *   2) При старте лицензия загружается из БД.
 *   3) Проверка осуществляется по ИНН организации-исполнителя из таблицы "d_performer".
 *   4) Исполнитель ищется в списке licenses[].executors[] лицензии.
 *   5) Отчетная дата должна быть после "contract.start_date" и не позже "contract.stop_date" и "deadline_date".
 *   6) У исполнителя должно быть право на запрошенный тип лицензии.
 *   7) Количество лицевых счетов не должно превышать договорное более чем на 40.
 */
public class LicManager {
    /**
     * Serves both as the key algorithm for SecretKeySpec and as the Cipher transformation, so the
     * provider's default mode and padding apply and must match between encrypt and decrypt.
     */
    private final static String ALGORITHM = "AES"; // Используемый алгоритм шифрования AES
    /**
     * pas and salt are passed by both save and load, so changing either makes any licjs value
     * already stored impossible to decrypt.
     */
    private static String pas = "моe_приложение"; // Пароль
    private static String salt = "мое_подтверждение";   // Соль (для увеличения сложности подбора паролей)
    /**
     * Used as a key inside an executor object: checkLicense reads it with getBoolean(type_lic),
     * and main passes it as the requested right.
     */
    private static String CALCULATE_KV = "calculation_kv";
    private static String EXCEL_TEMPLATE = "excel_template";
    // Коллекция сопоставления команд и соответствующих подпутей URL ЛК.
    private static final Map<String,String> map;   
    static {
        // sendToLk accepts only commands present as keys here; the value becomes the URL path,
        // e.g. "license/get_license" gives base + "/license/get_license/".
        map = new HashMap<>(); // добавить обработчики
        map.put("license/get_license","license/get_license");
    }      
    /**
     * Null means no license has been loaded; checkLicense then returns "" (allowed) for everyone.
     * load sets it from the database and getLicense replaces it with the service reply.
     */
    private static JSONObject LicJs = null;
    
    /**
     * Keyed by the trimmed INN; getMaxAccounts discards an entry once its date_refresh is more
     * than seven days old and recounts it.
     */
    private static Map<String,Isp> Isp_cache = new HashMap<>(); // ИНН - количество лицевых счетов исполнителя.
    /**
     * Despite its field name, maxAccounts holds the number of non-deleted accounts counted in
     * b_accounts when the entry was made.
     */
    public static class Isp{
        public String inn;
        public Integer maxAccounts;
        public Date date_refresh;
        public Isp(String a_inn, String a_value){
            this.inn = a_inn;
            // a_value is the count column read as text; a non-numeric string makes the constructor
            // throw NumberFormatException.
            this.maxAccounts = new Integer(a_value);
            // The creation day is the reference point for the seven-day expiry in getMaxAccounts.
            this.date_refresh = Date.getToday();  
        }
        @Override
        public final String toString(){
            return inn + ": " + maxAccounts + " от " + date_refresh;
        }        
    }
    
    /**
     * Only the first row of sysproperty is read. If licjs is null there, LicJs keeps whatever
     * value it had. Any failure, including a failed decrypt or JSON parse, is rethrown keeping
     * only its message.
     */
    private static void load(final Statement a_stm) throws Exception{
        try{
            String Запрос = "SELECT licjs FROM sysproperty";
            ResultSet Результат = a_stm.executeQuery(Запрос);
            String encrypted = null;
            if (Результат.next()){
                encrypted = Результат.getString("licjs");
            }         
            if(encrypted!=null){
                String decrypted = decrypt(encrypted, pas, salt);
                LicJs = new JSONObject(decrypted);
            }
        } catch(Exception ex){
            throw new Exception("Загрузка: "+ex.getMessage());
        }
    }
    /**
     * Does nothing when no license is loaded. The UPDATE has no WHERE clause, so every sysproperty
     * row receives the value. Base64 output never contains an apostrophe, so it cannot end the
     * quoted literal early.
     */
    private static void save(final Statement a_stm) throws Exception {
      try{
        if(LicJs == null){
            return;
        }
        if(a_stm == null){
            throw new Exception("Отсутствует соединени.");
        }
        String encrypted = encrypt(LicJs.toString(), pas, salt);
        StringBuilder Запрос = new StringBuilder("UPDATE sysproperty SET licjs = '");
        Запрос.append(encrypted).append("'");
        // The update is wrapped in explicit begin/commit statements, and the catch block issues a
        // rollback. If the rollback itself throws, that exception replaces the original one.
        a_stm.executeUpdate("begin transaction");
        a_stm.executeUpdate(Запрос.toString());
        a_stm.executeUpdate("commit transaction");
      }catch(Exception ex){
        if(a_stm!=null){
          a_stm.executeUpdate("rollback transaction");
        }
        throw new Exception("Сохранение json:"+ex.getMessage());
      }
    }  
    
    /**
     * Descends only into nested JSONObjects; a JSONArray value is printed once through its
     * toString and its elements are not visited one by one.
     */
    public static void printJsonObject(JSONObject jsonObj) throws Exception{
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) { 
            String keyStr = keys.next();
            Object keyvalue = jsonObj.get(keyStr);
            System.out.println("key: "+ keyStr + " value: " + keyvalue);
            if (keyvalue instanceof JSONObject)
                printJsonObject((JSONObject)keyvalue); // рекурсия
        }
    }    
    
    /**
     * The base URL comes from the lk.url system property, with a built-in default. The request
     * body is the argument's JSON text in UTF-8, and the reply must parse as a JSON object.
     */
    private static JSONObject sendToLk(final String Command, final JSONObject ArgJsonDoc) throws Exception {
            String ls_url = System.getProperty("lk.url", "http://192.168.1.41:8007");     
        String sub_url = map.get(Command);
        if(sub_url==null){
            throw new Exception("Неверная команда:["+ Command +"]");
        }
        URL url = new URL (ls_url+"/"+sub_url+"/");
        HttpURLConnection myUrlCon = (HttpURLConnection) url.openConnection();

        myUrlCon.setDoOutput(true);
        myUrlCon.setRequestMethod("POST");
        myUrlCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        myUrlCon.setConnectTimeout(5000); // 5 секунд
        
        OutputStream outstream = myUrlCon.getOutputStream();
        OutputStreamWriter output = new OutputStreamWriter(outstream, "UTF-8");
        output.write(ArgJsonDoc.toString());
        
        output.flush();
        output.close();

        // Every status except 200 is rejected, so a 201 or 204 reply also raises an exception.
        if(myUrlCon.getResponseCode()!=HttpURLConnection.HTTP_OK){ // не 200
            throw new Exception("Ответ сервера:["+myUrlCon.getResponseCode()+" "+myUrlCon.getResponseMessage()+"]");
        }

        BufferedReader in = new BufferedReader(new InputStreamReader( myUrlCon.getInputStream(), "UTF-8"));

            String inputLine;
            StringBuilder content = new StringBuilder();
            // readLine drops the line breaks, which JSON parsing does not need because they are
            // only whitespace between tokens.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();       
            JSONObject JsonResult = null; 
            try{
               JsonResult = new JSONObject(content.toString());
            }catch(Exception ex2){
                throw new Exception("Ошибка получения JSON результата:"+ex2.getMessage());
            }
            return JsonResult;
    }  
    
    // Генерация ключа на основе пароля и соли
    public static SecretKey generateKeyFromPassword(final String password, final String salt) throws Exception {
      // PBKDF2 with 65536 iterations produces a 256-bit key. salt.getBytes() uses the platform
      // default charset, so a non-ASCII salt gives different key bytes under different default
      // charsets.
      final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");  // Создаем PBKDF2 с HMAC-SHA256
      final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256); // Задаём ключ с использованием пароля, соли, и итераций
      final SecretKey tmp = factory.generateSecret(spec);
      // The 32 derived bytes are rewrapped as an AES key, because the factory's own key object is
      // tagged with the PBKDF2 algorithm and cannot be used by the Cipher directly.
      return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
    }

    // Шифрование данных
    public static String encrypt(final String data, final String password, final String salt) throws Exception {
      final SecretKey key = generateKeyFromPassword(password, salt);
      final Cipher cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // data.getBytes() here and new String(...) in decrypt both use the default charset, so
      // round-tripping non-ASCII text needs the same default on both sides.
      final byte[] encryptedBytes = cipher.doFinal(data.getBytes());
      return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    // Дешифрование данных
    public static String decrypt(final String encryptedData, final String password, final String salt) throws Exception {
        final SecretKey key = generateKeyFromPassword(password, salt);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A malformed Base64 string or a failed doFinal throws here; load rewraps either failure
        // with its "Загрузка" prefix.
        final byte[] decodedBytes = Base64.getDecoder().decode(encryptedData);
        final byte[] decryptedBytes = cipher.doFinal(decodedBytes);
        return new String(decryptedBytes);
    }
    
    private static long getMaxAccounts(String a_org_inn, final Statement a_stm) throws Exception{
      long result = 0L;
      
      a_org_inn = a_org_inn.trim();
      if(a_org_inn == null ){
          a_org_inn = "";
      }
      if (a_org_inn.compareTo("")==0){
          a_org_inn = ""; // < for cache
      }      
      // The cache lookup uses the trimmed INN, so values that differ only by surrounding spaces
      // share one entry.
      Isp Исп = Isp_cache.get(a_org_inn);
      if(Исп != null){
          int expiration_days = 7;
          if(Исп.date_refresh.addDay(expiration_days).before(Date.getToday())){
              Исп = null;
          }
      }

      if(Исп == null){
          // Counts the non-deleted accounts of every performer with this INN. COUNT without GROUP
          // BY always returns exactly one row, so the next() below succeeds and a performer with
          // no accounts gets 0.
          String Запрос = "SELECT count(b_accounts.id) FROM b_accounts, d_performer WHERE d_performer.id = b_accounts.id_d_performer and b_accounts.del_date is null and d_performer.inn = ?";
          // A prepared statement is opened on a_stm's connection and closed by try-with-resources.
          // a_stm itself stays free for the caller.
          try (PreparedStatement pstm = a_stm.getConnection().prepareStatement(Запрос)) {
              pstm.setString(1, a_org_inn);
              ResultSet Результат = pstm.executeQuery();
              if(Результат.next()){
                  String All_acc = Результат.getString(1);
                  Исп = new Isp(a_org_inn, All_acc);
                  Isp_cache.put(a_org_inn, Исп);
              }
          }
      }
      // The Integer count is unboxed and widened to long for the comparison in checkLicense.
      return Исп.maxAccounts;
    }
    
    /**
     * Функция получения лицензионных данных в формате JSONObject из ЛК и сохранения их в БД.
     * @param a_stm             соединение с БД
     * @throws java.lang.Exception при отсутствии db_guid или ошибке запроса/сохранения
     */
    public static void getLicense(final Statement a_stm) throws Exception {
        // db_guid comes from the first sysproperty row. If there is no row at all, the method
        // throws; a row is enough to send the request.
        String Query = "SELECT db_guid FROM sysproperty";
        ResultSet Результат = a_stm.executeQuery(Query);
        String db_guid = null;
        if (Результат.next()){
            db_guid = Результат.getString("db_guid");
            JSONObject Запрос = new JSONObject();
            String str = "Протокол обмена";
                   Запрос.put("Name", str);
                   Запрос.put("ver", "1.00");
                   Запрос.put("database_id", db_guid);
                   System.out.println("Запрос:"+Запрос.toString(1));
            try{
                // LicJs is replaced before save runs, so if saving fails the new license is still
                // active in memory but not stored in the database.
                LicJs = sendToLk("license/get_license",Запрос);
            }catch(Exception ex2){throw new Exception("Выполнение запроса в ЛК: "+ex2.getMessage());}            
            save(a_stm);
            return;
        }
        throw new Exception("Отсутствует значение db_id.");
    }
    
    /**
     * Функция проверки лицензии потребителя для исполнителя.
     * @param a_organ_Inn       ИНН организации исполнителя статистической информации
     * @param a_period          отчетная дата 
     * @param type_lic          - тип лицензии
     * @param a_stm             соединение с БД
     * @return пустая строка, если доступ разрешен, иначе текст ограничения
     */
    public static String checkLicense(final String a_organ_Inn, final Date a_period, final String type_lic, final Statement a_stm) throws Exception {  
        // No loaded license means no restriction; an empty string is the "allowed" result.
        if(LicJs == null){
            return "";
        }
        // Returned when no executor in any license has this INN.
        String result = "Исполнитель не найден.";
        
        JSONArray licensesA = LicJs.getJSONArray("licenses");
        for(int i=0; i < licensesA.length(); i++){
            JSONObject licenses = licensesA.getJSONObject(i);
            JSONArray executorsA = licenses.getJSONArray("executors");
            for(int j=0; j < executorsA.length(); j++){
                JSONObject executor = executorsA.getJSONObject(j);
                // Exact, case-sensitive match on the untrimmed argument. The first matching
                // executor decides the result, so later licenses listing the same INN are never
                // examined.
                if(executor.getString("executor_inn").compareTo(a_organ_Inn)==0){ // исполнитель найден в списке JS документа
                    
                    // Contract dates must be in yyyy-MM-dd form. start_date and deadline_date are
                    // required, so a missing key throws a JSONException to the caller.
                    Date start_date = new Date(licenses.getJSONObject("contract").getString("start_date"),"yyyy-MM-dd"); 
                    Date stop_date = null;
                    // isNull is true both for a JSON null and for an absent key, so a contract
                    // with no stop_date is open-ended.
                    if(licenses.getJSONObject("contract").isNull("stop_date") == false)
                        stop_date = new Date(licenses.getJSONObject("contract").getString("stop_date"),"yyyy-MM-dd");
                    Date deadline_date = new Date(licenses.getString("deadline_date"),"yyyy-MM-dd");
                    
                    // проверка дат
                    if(stop_date != null && stop_date.before(a_period)){
                        result = "Исполнитель: "+executor.getString("executor_name")+" Ограничение лицензии: Окончание договора: "+stop_date+"."; return result;
                    }

                    if(deadline_date.before(a_period)){
                        result = "Исполнитель: "+executor.getString("executor_name")+" Ограничение лицензии: Окончание срока лицензии: "+deadline_date+"."; return result;
                    }

                    // Rejects unless start_date lies before the period, so a period falling on the
                    // start date itself is refused.
                    if(start_date.before(a_period)==false){
                        result = "Исполнитель: "+executor.getString("executor_name")+" Ограничение лицензии: Срок действия договора с: "+start_date+"."; return result;
                    }

                    // getBoolean throws a JSONException when the executor has no entry for
                    // type_lic, rather than treating the missing entry as a denial.
                    if(executor.getBoolean(type_lic)==false){
                        result = "Исполнитель: "+executor.getString("executor_name")+" Ограничение лицензии: Недостаточно прав на: "+type_lic+"."; return result;
                    }
                    
                    // The actual count comes from the database, through the weekly cache, and is
                    // compared with the contract figure.
                    long Max_accounts = getMaxAccounts(a_organ_Inn, a_stm);
                    long count_accounts = executor.getLong("count_accounts");
                    // Up to 40 accounts over the contract are tolerated: with count_accounts 100,
                    // 140 accounts pass and 141 are refused.
                    if(Max_accounts > count_accounts + 40l){ // допуск 40 счетов сверх договора
                        result = "Исполнитель: " + executor.getString("executor_name") + " Ограничение лицензии: Превышено количество лицевых счетов: " + Max_accounts + ", доступно по договору " + count_accounts+".";
                        return result;
                    }
                    
                    result = ""; // всё ок.
                    return result;
                }
            }
        }
        return result;
    } 
    
    /**
     * Connection settings come from the db.url, db.driver, db.user and db.password system
     * properties, each with a default. The license is then loaded from the database, not requested
     * from the service.
     */
    public static void main(String[] args) throws Exception{  
        Connection ConSrc = null;
        Statement a_stm = null;
        try{
            System.out.println("Default Charset: "+Charset.defaultCharset().name());
            String url     = System.getProperty("db.url", "jdbc:sybase:Tds:localhost:2638");
            String driverName = System.getProperty("db.driver", "com.sybase.jdbc3.jdbc.SybDriver");
            // The driver class is loaded by name and instantiated reflectively before being
            // registered with DriverManager.
            DriverManager.registerDriver((Driver)Class.forName(driverName).newInstance());
            ConSrc = DriverManager.getConnection(url, System.getProperty("db.user", "dba"), System.getProperty("db.password", "<db-password>"));
            a_stm = ConSrc.createStatement();
            System.out.println("Connectin to DB... Ok");
            TimeMeter tm = new TimeMeter();
            tm.start("load");
            load(a_stm);
            tm.stop("load");
            System.out.println("Объект загружен.. Ok ("+tm.getTime("load")+" мсек.)");
            if (LicJs != null){
                System.out.println(LicJs.toString(1));
            }else{
                System.out.println("Онлайн лицензия не активна.");
            }
            
            // A second Statement is used for this result set, because a_stm is reused inside
            // checkLicense and reusing it would close the open cursor.
            String query = "SELECT inn, d_name FROM d_performer WHERE d_performer.del_date is null";
            Statement stm1 = ConSrc.createStatement();
            ResultSet Результат = stm1.executeQuery(query);
            tm.start("make_cache");
            while(Результат.next()){
                String lstr_inn = Результат.getString("inn");
                String d_name = Результат.getString("d_name");
// Every active performer is read, but only the one whose INN equals this fixed literal is checked;
// all other rows are skipped.
if(lstr_inn.equals("1234567890")){
                    String res = checkLicense(lstr_inn,new Date(1,12,2025),LicManager.CALCULATE_KV, a_stm);
                    if(res.equals("")){
                        System.out.println(lstr_inn+"-> Доступ разрешен.");
                    }else{
                        System.out.println(lstr_inn+"["+d_name+res+"]-> Отказано в доступе.");
                    }
                }
            }
            stm1.close();         
            tm.stop("make_cache");
            System.out.println("Проверка прав исполнителей.. Ok("+tm.getTime("make_cache")+" мсек.)");
            System.out.println("Выполнение успешно завершено.");
        }catch(Exception ex){
            // Only the message is printed; the finally block still closes the statement and
            // connection.
            System.out.println("Выполнение остановлено."+ex.getMessage());
        }finally{
            if(a_stm != null){
                a_stm.close();
                a_stm = null;
            }
            if(ConSrc != null){
                ConSrc.close();
                ConSrc = null;                
            }
            System.out.print("Disconnect... Ok\r\n");
        }

    }     
}
