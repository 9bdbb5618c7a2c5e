package cn.com.selmetix.rd.expohelper.util;

/**
 * 
 * An OpResult that also carries a typed result value.

 */
public class OpTResult<T> extends OpResult
{
    /**
     * The result of current operation, determined by T
     */
    private T _tobjectT;

    public OpTResult()
    {

    }
    /**
     * Through setResult, this constructor yields a successful result.
     */
    public OpTResult(T result)
    {
        this();
        this.setResult(result);
    }

    /**
     * Set the result.
     * Setting a result also sets Success to true.
     * @param tInfo Set the real data of result
     */
    public void setResult(T tInfo)
    {
        // Setting a result always marks success, even after an earlier setErrorInfo, and even when
        // the result is null.
        this.isSuccess = true;
        this._tobjectT = tInfo;
    }

    /**
     * Get the result.
     * 
     * @return Get the real result without check "Success"
     */
    public T getResult()
    {
        return this._tobjectT;
    }
}
