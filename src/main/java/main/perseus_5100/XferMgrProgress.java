package main.perseus_5100;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.transfer.Transfer;

public class XferMgrProgress {

	// prints the share transferred until the transfer is done
	public static void showTransferProgress(Transfer xfer) {
		System.out.println(xfer.getDescription());
		while (!xfer.isDone()) {
			System.out.println("transferred " + Math.round(xfer.getProgress().getPercentTransferred()) + "%");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		System.out.println(xfer.getState() + ", transferred " + Math.round(xfer.getProgress().getPercentTransferred()) + "%");
	}

	// blocks until the transfer ends; a failed transfer's AmazonServiceException reaches the caller
	public static void waitForCompletion(Transfer xfer) {
		try {
			xfer.waitForCompletion();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AmazonClientException("Transfer interrupted", e);
		}
	}
}
