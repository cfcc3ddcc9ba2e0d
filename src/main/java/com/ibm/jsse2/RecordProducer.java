package com.ibm.jsse2;

// Marks a buffer that produces outbound TLS records.
interface RecordProducer
{
}
