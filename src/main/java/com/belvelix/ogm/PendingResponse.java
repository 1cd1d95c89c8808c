/*
 * One in-flight request and its reply. writeTo sends the request id as protobuf field 1 and the
 * payload as field 2. readFrom reads status (field 1) and body (field 2) and completes the future.
 * Status 0 yields the body parsed into responseType, or the raw ByteBuffer when responseType is
 * null; any other status fails with the body decoded as UTF-8.
 */
package com.belvelix.ogm;

import com.google.common.util.concurrent.SettableFuture;
import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class PendingResponse {

	public final SettableFuture result;
	public final long requestId;
	public final Object payload;
	public final ProtobufMessage responseType;

	public PendingResponse(long requestId, Object payload, ProtobufMessage responseType) {
		this.result = SettableFuture.create();
		this.requestId = requestId;
		this.payload = payload;
		this.responseType = responseType;
	}

	public final void writeTo(ProtobufWriter writer) {
		// Nothing is written once the future is done, for example after a cancel or an earlier
		// reply.
		if (this.result.isDone())
			return;
		writer.writeFixedLong(1, this.requestId);
		if (this.payload instanceof ByteBuffer) {
			// duplicate() gives the writer its own position over the same bytes, so writing does
			// not consume the stored payload.
			writer.writeByteBuffer(2, ((ByteBuffer) this.payload).duplicate());
		} else if (this.payload instanceof ProtobufMessage) {
			writer.writeMessage(2, (ProtobufMessage) this.payload);
		}
	}

	public final void readFrom(ProtobufReader reader) {
		// -1 marks a missing status field.
		int status = -1;
		Object bodyObj = null;
		try {
			while (reader.hasRemaining()) {
				int field = reader.readTag();
				if (field == 1) {
					status = reader.readUnsignedInt();
				} else if (field == 2) {
					bodyObj = reader.readByteBufferView();
				} else {
					// Unknown fields are skipped so newer replies still parse.
					reader.readAndDiscard();
				}
			}
		} catch (Throwable t) {
			// A malformed stream fails the future instead of leaving it pending.
			this.result.setException(t);
			return;
		}
		if (status == -1) {
			this.result.setException(new IllegalStateException("expected status"));
			return;
		}
		if (bodyObj == null) {
			// A missing body becomes an empty buffer, so success yields zero bytes and a failure
			// message ends with an empty string.
			bodyObj = ByteBuffer.allocate(0);
		}
		if (status == 0) {
			try {
				Object result = bodyObj;
				if (this.responseType != null) {
					result = this.responseType.mergeFrom(new ProtobufReader((ByteBuffer) bodyObj));
				}
				this.result.set(result);
			} catch (Throwable ex) {
				this.result.setException(ex);
			}
		} else {
			// A reply with status 3 and body "busy" fails with "request failed: busy".
			String body = StandardCharsets.UTF_8.decode((ByteBuffer) bodyObj).toString();
			this.result.setException(new IllegalStateException("request failed: " + body));
		}
	}

}
