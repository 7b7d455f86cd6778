/**
 * Holds one charge request as plain mutable fields with getters and setters, and does no checking
 * of its own. PayCodeProvider.buildPayOrder fills in the destination, code, message count,
 * description and quantity. For destinations with the 'X' prefix it also sets the primary
 * destination and secondary code. Those two start as empty strings, so orders built without that
 * step still return non-null values for them. The message count starts at 2, and status is only
 * stored and read back.
 */
public class PayOrder {

	private int    quantity;
	private String primaryDestination = "";
	private String secondaryCode = "";
  private String destination;
  private String code;
  private String description;
  private int    status;
  
  private int messageCount = 2;
	
	public PayOrder(){
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the quantity
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * @return the messageCount
	 */
	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * @return the secondaryCode
	 */
	public String getSecondaryCode() {
		return secondaryCode;
	}

	/**
	 * @return the primaryDestination
	 */
	public String getPrimaryDestination() {
		return primaryDestination;
	}

	public String getDescription() {
		return description;
	}

	public void setPrimaryDestination(String primaryDestination) {
		this.primaryDestination = primaryDestination;
	}

	public void setSecondaryCode(String secondaryCode) {
		this.secondaryCode = secondaryCode;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
