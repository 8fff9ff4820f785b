package com.alnolia.phone.data.remote;

/**
 * 此类作为actionTask接口的返回值封装.
 * 
 * <pre>
 * json:{"tasks":[{"id":123, "result":0, "msg":""}], "rtn":0, "msg":""}
 * </pre>
 * 
 * 
 */
public class RemoteTaskOperationResponse extends RemoteResponse {

    /**
     * result 0 means the task operation succeeded.
     */
    public static class TaskResult {
        /** 任务ID */
        public int id;
        /** 结果（0：成功） */
        public int result;
        /** 结果消息 */
        public String msg;
    }

    public TaskResult[] tasks;

}
