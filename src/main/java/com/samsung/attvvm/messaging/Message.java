package com.samsung.attvvm.messaging;

import com.samsung.attvvm.exception.MessagingException;

import org.apache.james.mime4j.field.DateTimeField;
import org.apache.james.mime4j.field.MailboxListField;
import org.apache.james.mime4j.field.AddressListField;
import org.apache.james.mime4j.field.address.MailboxList;
import org.apache.james.mime4j.message.Header;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.EnumSet;

/**
 * A voicemail message on the server: its UID, flags and internal date, and as much of its MIME
 * content as has been fetched (nothing, the header, or the whole message).
 */
public class Message extends MimePart {
    private String mUid;
    private final EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);
    private Date mInternalDate;

    public Message(String uid) {
        super(new org.apache.james.mime4j.message.Message());
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    /** The Date header, or the internal date when the header is missing or unreadable. */
    public Date getSentDate() {
        if (getField("Date") instanceof DateTimeField) {
            Date date = ((DateTimeField) getField("Date")).getDate();
            if (date != null) {
                return date;
            }
        }
        return mInternalDate;
    }

    /** The first address of a From, To or similar header, as local-part@domain, or null. */
    public String getAddress(String headerName) {
        MailboxList list = null;
        if (getField(headerName) instanceof MailboxListField) {
            list = ((MailboxListField) getField(headerName)).getMailboxList();
        } else if (getField(headerName) instanceof AddressListField) {
            list = ((AddressListField) getField(headerName)).getAddressList().flatten();
        }
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0).getAddressString(false);
    }

    /** Reads the message header, as the server sends it for an envelope fetch. */
    public void parseHeader(InputStream in) throws MessagingException {
        try {
            mEntity.setHeader(new Header(in));
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /** Reads the whole RFC 822 message, replacing what was read before. */
    public void parse(InputStream in) throws MessagingException {
        try {
            mEntity = new org.apache.james.mime4j.message.Message(in);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    @Override
    public String toString() {
        return "Message uid=" + mUid + " flags=" + mFlags;
    }
}
