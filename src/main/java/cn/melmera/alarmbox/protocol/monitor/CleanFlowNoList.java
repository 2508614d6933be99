/*
 * Carries a batch of clear-by-flow-number requests: an int count followed by that many CleanFlowNo
 * records. The count is written from the list size on output and used to drive the read loop on
 * input.
 */
package cn.melmera.alarmbox.protocol.monitor;

import cn.melmera.alarmbox.Constant;
import cn.melmera.alarmbox.protocol.DataStruct;
import cn.melmera.alarmbox.util.Buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 按流水号清除告警列表(监控端->服务端)，类型68
 * int count;//个数
 *
 * CleanFlowNo[count] flowNos;//格式同CleanFlowNo
 */
public class CleanFlowNoList implements DataStruct {
    public static final byte TYPE = Constant.PDST_CLEAN_FLOWNO_LIST;

    private List<CleanFlowNo> flowNoList = new ArrayList<CleanFlowNo>();

    public void addFlowNo(CleanFlowNo cleanFlowNo) {
        flowNoList.add(cleanFlowNo);
    }

    public List<CleanFlowNo> getFlowNoList() {
        return flowNoList;
    }

    @Override
    public void writeToBuffer(Buffer buffer) throws IOException {
        // The count is written before the records so that a reader knows how many to decode. For
        // example, two entries give the count 2 and then two flowNo, cancelMan and cancelTime
        // triples.
        buffer.writeInt(flowNoList.size());
        for (int i = 0; i < flowNoList.size(); i++) {
            flowNoList.get(i).writeToBuffer(buffer);
        }
    }

    @Override
    public void readFromBuffer(Buffer buffer) throws IOException {
        // A zero or negative count reads no records.
        int size = buffer.getInt();
        for (int i = 0; i < size; i++) {
            CleanFlowNo cleanFlowNo = new CleanFlowNo();
            cleanFlowNo.readFromBuffer(buffer);
            // Records are appended, not replaced, so reading into an instance that already holds
            // entries keeps the old ones ahead of the new.
            flowNoList.add(cleanFlowNo);
        }
    }

    @Override
    public byte getDataType() {
        return TYPE;
    }
}
