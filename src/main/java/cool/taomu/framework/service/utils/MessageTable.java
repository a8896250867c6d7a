/*
 * Shared static table. Guava's synchronized view guards single calls, but iterating over its views
 * needs a lock on the table.
 */
package cool.taomu.framework.service.utils;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import cool.taomu.framework.service.mqtt.broker.entity.MessageEntity;

/**
 * 已发送给订阅者、等待确认的消息：行为客户端 id，列为消息 id
 */
public class MessageTable {
    public static final Table<String, Integer, MessageEntity> table = Tables.synchronizedTable(HashBasedTable.create());
}
