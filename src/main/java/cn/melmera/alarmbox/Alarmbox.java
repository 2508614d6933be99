/*
 * Builds and runs the whole alarm service. start loads init.properties into system properties,
 * then wires a Server with the table mapping, DAOs over one shared connection pool, lifecycle
 * services, senders, packet handlers, the alarm processor and the connectors, and finally starts
 * it. Nearly every setting comes from a system property, so load must run first. The init steps
 * read each other's fields, which fixes their order in start. The listeners list is filled while
 * senders are built and later attached to the alarm serializer. stop halts the server and closes
 * the pool, and main runs the same start without OSGi.
 */
package cn.melmera.alarmbox;

import cn.melmera.alarmbox.connector.ConnectorCollection;
import cn.melmera.alarmbox.connector.PolicyConnector;
import cn.melmera.alarmbox.connector.SocketConnector;
import cn.melmera.alarmbox.connector.nio.NioConnector;
import cn.melmera.alarmbox.db.Alarm;
import cn.melmera.alarmbox.db.StrategyRlt;
import cn.melmera.alarmbox.db.dao.AlarmDao;
import cn.melmera.alarmbox.db.dao.DaoFactory;
import cn.melmera.alarmbox.db.dao.StrategyRltDao;
import cn.melmera.alarmbox.db.dao.impl.AlarmDaoImpl;
import cn.melmera.alarmbox.db.dao.impl.AlarmStrategyDaoImpl;
import cn.melmera.alarmbox.db.dao.impl.ExtraDaoImpl;
import cn.melmera.alarmbox.db.dao.impl.StrategyRltDaoImpl;
import cn.melmera.alarmbox.db.pool.DBCPool;
import cn.melmera.alarmbox.db.pool.DBPool;
import cn.melmera.alarmbox.handler.AlarmNumListHandler;
import cn.melmera.alarmbox.handler.AlarmSegmentInfoListHandler;
import cn.melmera.alarmbox.handler.AlarmWindowResultHandler;
import cn.melmera.alarmbox.handler.AliveAlarmListHandler;
import cn.melmera.alarmbox.handler.CleanFlowNoHandler;
import cn.melmera.alarmbox.handler.CleanFlowNoListHandler;
import cn.melmera.alarmbox.handler.EndpointReadyHandler;
import cn.melmera.alarmbox.handler.FieldInfoListHandler;
import cn.melmera.alarmbox.handler.HandlerCollection;
import cn.melmera.alarmbox.handler.HeartbeatHandler;
import cn.melmera.alarmbox.handler.OriAlarmHandler;
import cn.melmera.alarmbox.handler.OriAlarmListHandler;
import cn.melmera.alarmbox.handler.ResultHandler;
import cn.melmera.alarmbox.handler.UserInfoHandler;
import cn.melmera.alarmbox.impl.AlarmProcessor;
import cn.melmera.alarmbox.impl.AliveAlarmCleaner;
import cn.melmera.alarmbox.impl.Dispatchor;
import cn.melmera.alarmbox.impl.EmailManager;
import cn.melmera.alarmbox.impl.Manager;
import cn.melmera.alarmbox.impl.MsgSaveBySqlLdr;
import cn.melmera.alarmbox.impl.RealTimeAlarmManager;
import cn.melmera.alarmbox.impl.Serial;
import cn.melmera.alarmbox.impl.ServerImpl;
import cn.melmera.alarmbox.impl.SmsManager2;
import cn.melmera.alarmbox.impl.StorerConllection;
import cn.melmera.alarmbox.impl.StrategyMgr;
import cn.melmera.alarmbox.impl.UpdatedBroadcast;
import cn.melmera.alarmbox.sender.AlarmWindowSender;
import cn.melmera.alarmbox.sender.ComplexSender;
import cn.melmera.alarmbox.sender.EmailSender;
import cn.melmera.alarmbox.sender.QuestionSender;
import cn.melmera.alarmbox.sender.SheetSender;
import cn.melmera.alarmbox.sender.SmsSender;
import cn.melmera.alarmbox.sender.SocketSender;
import cn.melmera.alarmbox.util.ConstDef;
import cn.melmera.alarmbox.util.PropertiesUtil;
import cn.melmera.alarmbox.util.TableMappingCfg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alarmbox启动类，可作为独立进程启动，也可由osgi启动
 */
public class Alarmbox {

    private static final Logger LOGGER = LoggerFactory.getLogger(Alarmbox.class);

    /**
     * 核心对象
     */
    private Server server = new ServerImpl();
    /**
     * Parsed in initTableMappingCfg and read later by initLifeCycle, initHandler and
     * initAlarmProcessor, so it must be set before them.
     */
    private TableMappingCfg tableMappingCfg = null;
    /**
     * Created in initLifeCycle and shared by both alive-alarm cleaners and three handlers.
     * initHandler reads it, so it would still be null if initHandler ran first.
     */
    private UpdatedBroadcast updatedBroadcast = null;
    /**
     * One pool backs all four DAOs; it is opened in initDaoFactory and closed in stop.
     */
    private DBPool dbPool = null;

    /**
     * Receives the two Manager instances made in initDispatchor. initAlarmProcessor passes this
     * list to the alarm serializer, so initDispatchor must run before it.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    /**
     * 初始化Dispatchor
     * 
     * @throws Exception
     */
    private void initDispatchor() throws Exception {
        // The Dispatchor must be set before the addSender calls, which reach it through
        // server.getDispatchor().
        server.setDispatchor(new Dispatchor());
        server.getDispatchor().addSender(new SocketSender());
        server.getDispatchor().addSender(new AlarmWindowSender());
        server.getDispatchor().addSender(new SmsSender());
        server.getDispatchor().addSender(new EmailSender());
        server.getDispatchor().addSender(new QuestionSender());
        server.getDispatchor().addSender(new SheetSender());

        ComplexSender complexSender = new ComplexSender();
        RealTimeAlarmManager realTimeAlarmManager = new RealTimeAlarmManager();
        // Integer.valueOf gets null and throws NumberFormatException when the property is absent.
        // The same holds for every property read here without a default.
        realTimeAlarmManager.setInterval(Integer.valueOf(System.getProperty("realTimeAlarmManager_interval")));
        // The same instance is added to the server's lifecycles and to the complex sender, so both
        // work on one manager.
        server.addLifeCycle(realTimeAlarmManager);
        complexSender.setRealTimeAlarmManager(realTimeAlarmManager);
        // 实时告警管理器同时作为内核的监听者
        server.addListener(realTimeAlarmManager);

        SmsManager2 smsManager = new SmsManager2();
        smsManager.setTimes(Integer.valueOf(System.getProperty("smsManager_times")));
        server.addLifeCycle(smsManager);
        complexSender.setSmsManager(smsManager);

        EmailManager emailManager = new EmailManager();
        emailManager.setWaitMin(Integer.valueOf(System.getProperty("emailManager_waitMin")));
        server.addLifeCycle(emailManager);
        complexSender.setEmailManager(emailManager);

        // Two Manager instances are built, one per sender type (auto question 16, sheet 8). Each
        // gets the server, is wired into the complex sender and is added to listeners.
        Manager manager = new Manager(Constant.SD_TYPE_AUTO_QUESTION);
        manager.setServer(server);
        complexSender.setQuestionMgr(manager);
        listeners.add(manager);

        manager = new Manager(Constant.SD_TYPE_SHEET);
        manager.setServer(server);
        complexSender.setSheetNoticeMgr(manager);
        listeners.add(manager);

        // Added only after all its managers have been set on it.
        server.getDispatchor().addSender(complexSender);
    }

    /**
     * 初始化DAO工厂，设置数据库连接池及相关参数
     * 
     * @throws Exception
     */
    private void initDaoFactory() throws Exception {
        // maxActive falls back to 10 when dbpool_maxActive is unset, while url, user and password
        // have no default.
        dbPool = new DBCPool();
        dbPool.setMaxActive(Integer.valueOf(System.getProperty("dbpool_maxActive", "10")));
        dbPool.setUrl(System.getProperty("dbpool_url"));
        dbPool.setUser(System.getProperty("dbpool_user"));
        dbPool.setPassword(System.getProperty("dbpool_password"));
        dbPool.open();

        DaoFactory daoFactory = new DaoFactory();

        AlarmDao alarmDao = new AlarmDaoImpl(dbPool);
        // Only the alarm and strategy-result DAOs get a batch size; both are used again as storers
        // in initAlarmProcessor.
        alarmDao.setMaxBatchSize(Integer.valueOf(System.getProperty("alarmDao_maxBatchSize")));
        daoFactory.setAlarmDao(alarmDao);

        daoFactory.setAlarmStrategyDao(new AlarmStrategyDaoImpl(dbPool));

        daoFactory.setExtraDao(new ExtraDaoImpl(dbPool));

        StrategyRltDao strategyRltDao = new StrategyRltDaoImpl(dbPool);
        strategyRltDao.setMaxBatchSize(Integer.valueOf(System.getProperty("strategyRltDao_maxBatchSize")));
        daoFactory.setStrategyRltDao(strategyRltDao);

        // initAlarmProcessor reads the DAOs back through server.getDaoFactory(), so this step must
        // come before it.
        server.setDaoFactory(daoFactory);
    }

    /**
     * 初始化handler
     * 
     * @throws Exception
     */
    private void initHandler() throws Exception {
        // Every handler below is added to this one HandlerCollection, which then becomes the
        // server's handler.
        HandlerCollection handler = new HandlerCollection();
        EndpointReadyHandler endpointReadyHandler = new EndpointReadyHandler();
        handler.addHandler(endpointReadyHandler);
        AlarmNumListHandler alarmNumListHandler = new AlarmNumListHandler();
        handler.addHandler(alarmNumListHandler);
        AlarmWindowResultHandler alarmWindowResultHandler = new AlarmWindowResultHandler();
        handler.addHandler(alarmWindowResultHandler);
        UserInfoHandler userInfoHandler = new UserInfoHandler();
        handler.addHandler(userInfoHandler);
        OriAlarmHandler oriAlarmHandler = new OriAlarmHandler();
        handler.addHandler(oriAlarmHandler);
        OriAlarmListHandler oriAlarmListHandler = new OriAlarmListHandler();
        handler.addHandler(oriAlarmListHandler);
        HeartbeatHandler heartbeatHandler = new HeartbeatHandler();
        handler.addHandler(heartbeatHandler);
        FieldInfoListHandler fieldInfoListHandler = new FieldInfoListHandler();
        handler.addHandler(fieldInfoListHandler);
        ResultHandler resultHandler = new ResultHandler();
        handler.addHandler(resultHandler);

        AliveAlarmListHandler aliveAlarmListHandler = new AliveAlarmListHandler();
        // The mapping is looked up by the Alarm class name, so tableMappingCfg must already be
        // parsed.
        aliveAlarmListHandler.setAlarmTableMapping(tableMappingCfg.getMappingFromClass(Alarm.class.getName()));
        handler.addHandler(aliveAlarmListHandler);

        CleanFlowNoListHandler cleanFlowNoListHandler = new CleanFlowNoListHandler();
        // This handler and the next two share the broadcaster from initLifeCycle; running
        // initHandler earlier would hand them null.
        cleanFlowNoListHandler.setuBroadcast(updatedBroadcast);
        handler.addHandler(cleanFlowNoListHandler);

        AlarmSegmentInfoListHandler alarmSegmentInfoListHandler = new AlarmSegmentInfoListHandler();
        alarmSegmentInfoListHandler.setuBroadcast(updatedBroadcast);
        alarmSegmentInfoListHandler.setAlarmTableMapping(tableMappingCfg.getMappingFromClass(Alarm.class.getName()));
        handler.addHandler(alarmSegmentInfoListHandler);

        CleanFlowNoHandler cleanFlowNoHandler = new CleanFlowNoHandler();
        cleanFlowNoHandler.setuBroadcast(updatedBroadcast);
        handler.addHandler(cleanFlowNoHandler);

        server.setHandler(handler);
    }

    /**
     * 初始化生命周期类的对象
     */
    private void initLifeCycle() {

        // scanTime has no default. StrategyMgr is set on the server directly rather than added as
        // a lifecycle.
        StrategyMgr strategyMgr = new StrategyMgr();
        strategyMgr.setScanTime(Integer.valueOf(System.getProperty("strategyMgr_scanTime")));
        server.setStrategyMgr(strategyMgr);

        // Created here because the cleaners below and the handlers in initHandler both need it.
        updatedBroadcast = new UpdatedBroadcast();
        updatedBroadcast.setAlarmFieldInfoMap(tableMappingCfg.getMappingFromClass(Alarm.class.getName()));
        server.addLifeCycle(updatedBroadcast);
        int expiredHour = Integer.valueOf(System.getProperty("pam_aac_expiredHour"));
        int maxNum = Integer.valueOf(System.getProperty("pam_aac_maxNum"));
        // The two alive-alarm cleaners differ in the first constructor argument (1 or 2) and in
        // their property prefix, pam_aac_ for this one and ham_aac_ for the next. Each reads
        // expiredHour, maxNum and scanTime and reports through the shared broadcaster.
        AliveAlarmCleaner aliveAlarmCleaner = new AliveAlarmCleaner(1, expiredHour, maxNum);
        aliveAlarmCleaner.setScanMin(Integer.valueOf(System.getProperty("pam_aac_scanTime")));
        aliveAlarmCleaner.setuBroadcast(updatedBroadcast);
        server.addLifeCycle(aliveAlarmCleaner);
        // Reusing the locals does not touch the first cleaner, which already received its values
        // as ints.
        expiredHour = Integer.valueOf(System.getProperty("ham_aac_expiredHour"));
        maxNum = Integer.valueOf(System.getProperty("ham_aac_maxNum"));
        aliveAlarmCleaner = new AliveAlarmCleaner(2, expiredHour, maxNum);
        aliveAlarmCleaner.setScanMin(Integer.valueOf(System.getProperty("ham_aac_scanTime")));
        aliveAlarmCleaner.setuBroadcast(updatedBroadcast);
        server.addLifeCycle(aliveAlarmCleaner);
    }

    /**
     * 初始化服务配置，加载init.properties到系统属性
     * 
     * @throws IOException
     */
    void load() throws IOException {
        LOGGER.info("初始化init.properties文件");
        // Must precede every other init step, because they all read the keys this puts into the
        // system properties.
        PropertiesUtil.loadInfotoEnv(ConstDef.INIT_PROPERTIES_PATH);
    }

    /**
     * 初始化连接器
     */
    private void initConnection() {
        ConnectorCollection collection = new ConnectorCollection();

        PolicyConnector policyConnector = new PolicyConnector();
        // The policy connector always listens on the fixed port 943, whatever the configuration
        // says.
        policyConnector.setPort(943);
        collection.addConnector(policyConnector);

        Connector connector = null;
        // Any value other than SocketConnector, compared case-insensitively, selects NioConnector.
        // An unset property does too, since equalsIgnoreCase(null) is false.
        if ("SocketConnector".equalsIgnoreCase(System.getProperty("connector"))) {
            connector = new SocketConnector();
        } else {
            connector = new NioConnector();
        }
        // Port falls back to 4505 when socket_port is unset.
        connector.setPort(Integer.valueOf(System.getProperty("socket_port", "4505")));
        collection.addConnector(connector);

        // The collection holding both connectors is set as the server's single connector.
        server.setConnector(collection);
    }

    /**
     * 初始化告警处理器，里面初始化告警批量处理的相关类
     */
    private void initAlarmProcessor() {
        AlarmProcessor alarmProcessor = new AlarmProcessor();
        // threadSize and threadIdleMinu have no defaults.
        alarmProcessor.setThreadSize(Integer.valueOf(System.getProperty("alarmProcessor_threadSize")));
        alarmProcessor.setThreadIdleMinu(Integer.valueOf(System.getProperty("alarmProcessor_threadIdleMinu")));
        server.setAlarmProcessor(alarmProcessor);

        // 序列化器
        int interval = Integer.valueOf(System.getProperty("serial.interal"));
        // Both serializers below share this interval, both sizes and filePath; they differ only in
        // the name passed last.
        int minSize = Integer.valueOf(System.getProperty("serial.minSize"));
        int maxSize = Integer.valueOf(System.getProperty("serial.maxSize"));
        String filePath = System.getProperty("current_path");

        // The map from getPCMap for Alarm goes, with table name mod_alarm, to the MsgSaveBySqlLdr
        // storer.
        Map<String, String> alarmMap = tableMappingCfg.getMappingFromClass(Alarm.class.getName()).getPCMap();
        MsgSaveBySqlLdr<Alarm> alarmStorer = new MsgSaveBySqlLdr<Alarm>("mod_alarm", filePath, alarmMap);
        StorerConllection<Alarm> collection = new StorerConllection<Alarm>();
        // The serializer's store is this collection, holding the alarm DAO from initDaoFactory
        // first and the file storer second.
        collection.addStorer(server.getDaoFactory().getAlarmDao());
        collection.addStorer(alarmStorer);
        Serial<Alarm> alarmSerial = new Serial<Alarm>(filePath, interval, minSize, maxSize, "alarm");
        alarmSerial.setStore(collection);
        alarmProcessor.setAlarmSerial(alarmSerial);
        // 添加告警序列化的监听者
        alarmSerial.addListeners(listeners);

        // Strategy results follow the same pattern with table mod_alarm_strategyrlt, but no
        // listeners are added to this serializer.
        Map<String, String> rltMap = tableMappingCfg.getMappingFromClass(StrategyRlt.class.getName()).getPCMap();
        Serial<StrategyRlt> rltSerial = new Serial<StrategyRlt>(filePath, interval, minSize, maxSize, "strategyRlt");
        MsgSaveBySqlLdr<StrategyRlt> rltStore = new MsgSaveBySqlLdr<StrategyRlt>("mod_alarm_strategyrlt", filePath,
                rltMap);
        StorerConllection<StrategyRlt> rltCollection = new StorerConllection<StrategyRlt>();
        rltCollection.addStorer(server.getDaoFactory().getStrategyRltDao());
        rltCollection.addStorer(rltStore);
        rltSerial.setStore(rltCollection);
        alarmProcessor.setRltSerial(rltSerial);
    }

    /**
     * 初始化表-类映射类
     * 
     * @throws Exception
     */
    private void initTableMappingCfg() throws Exception {
        tableMappingCfg = new TableMappingCfg();
        // Parses the XML at ConstDef.TABLE_MAPPING_PATH. The mappings for Alarm and StrategyRlt
        // are later looked up from it by class name.
        tableMappingCfg.parseXml(ConstDef.TABLE_MAPPING_PATH);
    }

    /**
     * 启动alarmbox
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        LOGGER.info("version: alarmBox_1.0.4, svn revision 140");
        load();

        // Order matters. The mapping comes before its readers, DAOs and the dispatchor (for
        // listeners) before the alarm processor, lifecycles before handlers (for the broadcaster),
        // and connectors last.
        initTableMappingCfg();

        initDaoFactory();

        initLifeCycle();

        initDispatchor();

        initHandler();

        initAlarmProcessor();

        initConnection();

        // If any earlier step throws, the server is never started and the exception passes to the
        // caller.
        server.start();

        LOGGER.info("系统启动正常");
    }

    /**
     * 停止alarmbox，供osgi使用
     * 
     * @throws Exception
     */
    public void stop() throws Exception {
        // The server is stopped before the pool it uses is closed.
        server.stop();
        server = null;

        dbPool.close();
        dbPool = null;
    }

    /**
     * alarmbox独立进程启动方法
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // No Activator runs here, so the bundle stays null and InitializeAlarmbox resolves paths
        // from the class path.
        InitializeAlarmbox.initLogger();
        Alarmbox alarmbox = new Alarmbox();
        alarmbox.start();
    }
}
