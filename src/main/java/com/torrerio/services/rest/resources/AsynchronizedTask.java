/*
 * Runs one algorithm call away from the request thread and stores its result in the
 * TempObjRepository under an ID that was reserved earlier. The creating resource passes in the
 * repository, arithmetic name, parameters, ID, hold time and executer, then schedules the task on
 * a Timer.
 */
package com.torrerio.services.rest.resources;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.TempObjRepository;
import com.torrerio.services.util.ResourceManager;

import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 异步执行算法并保存算法结果的任务。
 */
public class AsynchronizedTask extends TimerTask {
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());

    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);

    private static LocLogger logger = loggerFactory.getLocLogger(AsynchronizedTask.class);

    private ResourceManager resourceManager = new ResourceManager("resource/rest");

    private TempObjRepository repository;

    private String arithName;

    private Map arithParams;

    private String saveItemID;

    private double holdTime;

    /**
     * Supplies runArithmetic; when it is null, run does nothing and the reserved ID is left
     * untouched.
     */
    private ArithmeticExecuter executer;

    public AsynchronizedTask(TempObjRepository repository, String arithName, Map arithParams,
            String saveItemID, double holdTime, ArithmeticExecuter executer) {
        this.repository = repository;
        this.arithName = arithName;
        this.arithParams = arithParams;
        this.saveItemID = saveItemID;
        this.holdTime = holdTime;
        this.executer = executer;
    }

    @Override
    public void run() {
        // 执行算法并将结果保存于数据仓库，执行或保存失败则清除ID。
        if (executer != null) {
            boolean isOK = false;
            // isOK becomes true only when both the call and the save succeed. On a false save or
            // any exception the finally block removes the reserved ID and logs a warning, and an
            // exception still propagates out of run.
            try {
                Object arithResult = executer.runArithmetic(arithParams);
                isOK = repository.saveSynchronizedItem(arithName, arithParams, arithResult,
                        holdTime, saveItemID);
            } finally {
                if (!isOK) {
                    repository.remove(arithName, saveItemID);
                    logger.warn(resourceManager
                            .getMessage("AsynchronizedTask.run.save.asynchronizedResult.failed"));
                }
            }
        }

    }

}
