package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

import org.junit.Test;

/**
 * The cipher's name and provider are hidden strings, so the encryptor gets no cipher: these tests check
 * the sample layout the smooth streamer relies on (clear and encrypted runs, IVs, sub-sample entries),
 * and that with no cipher no clear bytes go out as encrypted ones.
 */
public class PlayReadyEncryptorTest
{
	private static PlayReadyEncryptor newEncryptor()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	/** two 4-byte length-prefixed NAL units of 36 and 10 bytes */
	private static byte[] sample()
	{
		byte[] sample = new byte[4 + 36 + 4 + 10];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i + 1);
		BufferUtils.intToByteArray(36, sample, 0, 4);
		BufferUtils.intToByteArray(10, sample, 40, 4);
		return sample;
	}

	@Test
	public void videoSampleSplitsIntoClearAndBlockAlignedEncryptedRuns()
	{
		PlayReadyEncryptor encryptor = newEncryptor();
		byte[] sample = sample();
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		assertEquals(8, result.getIv().length);
		// NAL 1: 5 clear + 3 left over from the 16-byte blocks, then 32 encrypted; NAL 2: under a block, all clear
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		assertEquals(8, segments.get(0).bytesClear);
		assertEquals(32, segments.get(0).bytesEncrypted);
		assertEquals(14, segments.get(1).bytesClear);
		assertEquals(0, segments.get(1).bytesEncrypted);

		// the 32 bytes to encrypt can't be: only the clear runs go out
		List<RTPPacketFragment> fragments = result.getFragments().getFragments();
		assertEquals(2, fragments.size());
		assertEquals(0, fragments.get(0).getOffset());
		assertEquals(8, fragments.get(0).getLen());
		assertEquals(40, fragments.get(1).getOffset());
		assertEquals(14, fragments.get(1).getLen());
		assertEquals(22, result.getFragments().toByteArray().length);
	}

	@Test
	public void sampleEntriesCarryIVsAndSubSamples()
	{
		PlayReadyEncryptor encryptor = newEncryptor();
		byte[] sample = sample();
		PlayReadyEncryptionResult video = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		PlayReadyEncryptionResult audio = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);

		// each sample gets the next IV
		assertEquals(BufferUtils.byteArrayToLong(video.getIv()) + 1, BufferUtils.byteArrayToLong(audio.getIv()));
		assertEquals(0, audio.getFragments().toByteArray().length);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(video);
		sampleData.add(audio);
		assertTrue(sampleData.isSubSamples());
		assertEquals(2, sampleData.getCount());
		assertEquals(8, sampleData.getIvLen());
		// video: IV, count 2, (8, 32), (14, 0); audio: IV, count 0
		assertEquals(8 + 2 + 12 + 8 + 2, sampleData.getSize());

		byte[] entries = sampleData.getFragments().get(0).getBuffer();
		byte[] expected = new byte[32];
		System.arraycopy(video.getIv(), 0, expected, 0, 8);
		byte[] runs = { 0, 2, 0, 8, 0, 0, 0, 32, 0, 14, 0, 0, 0, 0 };
		System.arraycopy(runs, 0, expected, 8, runs.length);
		System.arraycopy(audio.getIv(), 0, expected, 22, 8);
		assertArrayEquals(expected, entries);
	}
}
