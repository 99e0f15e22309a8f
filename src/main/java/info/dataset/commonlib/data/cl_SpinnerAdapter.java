package info.dataset.commonlib.data;

/**
 * A spinner adapter chosen by key: cl_DataBinder sets and reads bound spinners through it.
 */
public interface cl_SpinnerAdapter
{
	/**
	 * Selects the item whose key equals value.
	 */
	void setKeyValue(String value);

	String getKeyValue();
}
