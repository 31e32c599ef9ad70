/*
 * Negative status codes from -1 to -8. startTalking and startRecord pass several of them to
 * PttCallback.onStartFailed to say why a talk request was refused.
 */
package cn.wildfirechat.ptt;

/**
 * PTT错误码定义接口
 * 定义在录制和传输过程中可能出现的各种错误状态码
 */
public interface PttErrorCodes {
    
    /** 群组未找到错误 */
    int ERROR_GROUP_NOT_FOUND = -1;
    
    /** 请求失败错误 */
    int ERROR_REQUEST_FAILED = -2;
    
    /** 说话人数已满错误 */
    int ERROR_BUSY = -3;
    
    /** 群组静音错误 */
    int ERROR_GROUP_MUTED = -4;
    
    /** 成员静音错误 */
    int ERROR_MEMBER_MUTED = -5;
    
    /** 正在录制错误 */
    int ERROR_CHANNEL_BUSY = -6;
    
    int ERROR_UNKNOWN = -7;
    
    /** 操作不允许错误 */
    int ERROR_NOT_ALLOWED = -8;
}
