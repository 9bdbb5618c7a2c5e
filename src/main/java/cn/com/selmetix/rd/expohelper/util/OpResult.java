package cn.com.selmetix.rd.expohelper.util;

/**
 * Starts as a success; any setErrorInfo call turns it into a failure, and setSuccess(true) can
 * turn it back without clearing the stored error.
 */
public class OpResult
{
    // Operation success or not
    protected boolean isSuccess = true;
    // If the operation failed, record the error information
    private String errorInfo = "";
    // If the operation failed, record the exception that caused it
    private Exception exception = null;

    public OpResult()
    {

    }

    public boolean IsSuccess()
    {
        return isSuccess;

    }


    public boolean isSuccess()
    {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess)
    {
        this.isSuccess = isSuccess;
    }

    public void setErrorInfo(String errorInfo)
    {
        this.isSuccess = false;
        this.errorInfo = errorInfo;
    }

    /**
     * The exception is stored after the failure flag is set, so a null exception still marks
     * failure.
     */
    public void setErrorInfo(String errorInfo, Exception exception)
    {
        setErrorInfo(errorInfo);
        this.exception = exception;
    }

    public String getErrorInfo()
    {
        // A null passed to setErrorInfo is replaced here, so callers always get a non-null string.
        if (errorInfo == null)
        {
            errorInfo = "";
        }
        return errorInfo;
    }

    public Exception getException()
    {
        return exception;
    }

}
